package com.garnevio.app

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
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** The backend stand-in, started once per run; the app's base-URL setting points at it. */
object Backend {
    private val url by lazy {
        val server = BackendStub.start(0)
        "http://127.0.0.1:${server.address.port}/api/".also { System.setProperty("garnevio.api.url", it) }
    }

    /** Fresh seed data and no sessions, for each test. */
    fun reset() {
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
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().readText()
    }

    fun login(email: String, password: String): LoginResponse =
        Gson().fromJson(call("POST", "auth/login", null, LoginRequest(email, password, true)), LoginResponse::class.java)
}

const val ADMIN = "admin@shop.test"
const val CASHIER = "cashier@shop.test"
val passwords = mapOf(ADMIN to "admin123", CASHIER to "cashier123", "nobranch@shop.test" to "nobranch123")

fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("nexus_pos_prefs", Context.MODE_PRIVATE)

/** Each test drives MainActivity through Compose against fresh stand-in data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity, with the session of [email] saved as the login screen saves it. */
    fun startApp(email: String? = null) {
        Backend.reset()
        if (email != null) {
            val session = Backend.login(email, passwords.getValue(email))
            prefs().edit().putString("auth_token", session.token).putString("auth_user", Gson().toJson(session.user)).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() {
        scenario?.close()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.logIn(email: String, password: String) {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Login").performClick()
}
