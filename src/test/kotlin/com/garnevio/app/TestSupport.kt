/*
 * Shared helpers for Robolectric and Compose UI tests of MainActivity against the in-process HTTP
 * backend. Backend starts the server lazily and exposes its URL through a system property that the
 * app reads as its base URL. AppTest.startApp resets the backend data, can log in over plain HTTP,
 * and writes the token and user JSON into shared preferences before launching the activity, so the
 * app opens already signed in. The Bluetooth helpers grant the permission, enable the shadow
 * adapter and pair one bonded device, whose socket sink the tests read to see printed bytes.
 */
package com.garnevio.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnevio.app.data.models.LoginRequest
import com.garnevio.app.data.models.LoginResponse
import com.garnevio.app.utils.PrinterUtils
import com.google.gson.Gson
import java.io.PipedInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

/** The backend stand-in, started once per run; the app's base-URL setting points at it. */
object Backend {
    /**
     * Port 0 lets the OS choose a free port, so parallel runs don't clash.
     */
    val server by lazy { BackendStub.start(0) }
    private val url by lazy {
        "http://127.0.0.1:${server.address.port}/api/".also { System.setProperty("garnevio.api.url", it) }
    }

    /** Fresh seed data and no sessions, for each test. */
    fun reset() {
        // Reading url forces its lazy block, which starts the server and sets the system property
        // before any app launch; without this line the app would start with no base URL until the
        // first call.
        url
        BackendStub.reset()
    }

    /** A plain HTTP call, to set up or read back what the stand-in holds. */
    fun call(method: String, path: String, token: String?, body: Any? = null): String {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        }
        // HttpURLConnection throws when inputStream is read after a status of 400 or more, so
        // error bodies come from errorStream and call returns them like any other body.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().readText()
    }

    fun login(email: String, password: String): LoginResponse =
        Gson().fromJson(call("POST", "auth/login", null, LoginRequest(email, password, true)), LoginResponse::class.java)
}

const val ADMIN = "admin@shop.test"
const val CASHIER = "cashier@shop.test"
/**
 * getValue throws NoSuchElementException for an address not in this map, so startApp only accepts
 * these three accounts.
 */
val passwords = mapOf(ADMIN to "admin123", CASHIER to "cashier123", "nobranch@shop.test" to "nobranch123")

/**
 * The file name must match the one the app reads its session from, or startApp's saved login would
 * go unseen.
 */
fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("nexus_pos_prefs", Context.MODE_PRIVATE)

/** Each test drives MainActivity through Compose against fresh stand-in data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // The empty rule launches nothing itself; it attaches to whatever activity startApp launches.
    @get:Rule
    val rule = createEmptyComposeRule()

    protected var scenario: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity, with the session of [email] saved as the login screen saves it. */
    fun startApp(email: String? = null) {
        // Resetting first clears sessions left by earlier tests, so the login below gets a fresh
        // token.
        Backend.reset()
        if (email != null) {
            val session = Backend.login(email, passwords.getValue(email))
            // commit() writes synchronously, so the token and user are stored before the activity
            // starts and reads them.
            prefs().edit().putString("auth_token", session.token).putString("auth_user", Gson().toJson(session.user)).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() {
        // The scenario is null when a test never called startApp.
        scenario?.close()
    }
}

/** Grants the Bluetooth permission and switches the (shadow) adapter on, with no printer paired yet. */
fun bluetooth(): BluetoothAdapter {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // The `!!` fails the test at once if Robolectric gives no BluetoothManager.
    return app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
}

/** Pairs a printer through Robolectric's Bluetooth shadows and saves it as the app's printer; returns what it receives. */
fun pairPrinter(): PipedInputStream {
    val adapter = bluetooth()
    val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(printer).setName("Receipt Printer")
    shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED)
    // Only bonded devices are listed, so the printer must be both bonded and in this set for the
    // app to find it.
    shadowOf(adapter).setBondedDevices(setOf(printer))
    PrinterUtils.savePrinterMac(ApplicationProvider.getApplicationContext(), printer.address)
    // The returned pipe receives whatever is written to the output stream of the shadow socket for
    // the printer UUID.
    return shadowOf(printer.createRfcommSocketToServiceRecord(PrinterUtils.PRINTER_UUID)).outputStreamSink
}

/**
 * Reads only the bytes already available, without blocking; ISO-8859-1 maps every byte to exactly
 * one char, so the two bytes 0x1B 0x40 come back as a two-char string.
 */
fun PipedInputStream.printed() = String(ByteArray(available()).also { read(it) }, Charsets.ISO_8859_1)

/**
 * waitForIdle inside the check lets pending UI work run, so a toast shown after a network reply
 * can appear; it times out after 10,000 ms.
 */
fun ComposeTestRule.waitForToast(text: String) = waitUntil(10_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * onNodeWithText fails if no node or more than one node shows "Email", "Password" or "Login".
 */
fun ComposeTestRule.logIn(email: String, password: String) {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Login").performClick()
}
