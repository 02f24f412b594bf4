/*
 * Robolectric UI tests for the app shell: start-up with and without a stored session, login, back
 * navigation between tabs, the offline banner and the profile sheet. Each test starts the app
 * through AppTest's startApp and drives Compose through rule. It checks both what is shown and the
 * auth_token and auth_user entries in prefs().
 */
package com.garnevio.app

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

class AppShellTest : AppTest() {
    @Test
    fun startWithoutSessionShowsLogin() {
        startApp()
        rule.onNodeWithText("Sign in").assertIsDisplayed()
        rule.onNodeWithText("Login").assertIsDisplayed()
    }

    @Test
    fun savedSessionOpensDashboardUnlessUserUnreadable() {
        startApp(CASHIER)
        rule.waitForText("Cola")
        rule.onNodeWithContentDescription("Profile").assertIsDisplayed()
        closeApp()
        // The next launch reads this corrupted auth_user. Because the test expects the login
        // screen, an unreadable user must count as no session rather than opening the dashboard.
        prefs().edit().putString("auth_user", "{not json").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Sign in").assertIsDisplayed()
        }
    }

    @Test
    fun loginOpensDashboardAndSavesSession() {
        startApp()
        rule.logIn(ADMIN, "admin123")
        rule.waitForText("Cola")
        // A login persists both halves of the session: a token, and the user stored as text that
        // contains the user's name.
        assertNotNull(prefs().getString("auth_token", null))
        assertEquals(true, prefs().getString("auth_user", null)?.contains("Alex Admin"))
    }

    @Test
    fun loginRefusesEmptyFieldAndWrongPasswordAndOffersForcedLogin() {
        startApp()
        rule.onNodeWithText("Login").performClick()
        rule.onNodeWithText("Please enter your email and password").assertIsDisplayed()

        rule.logIn(CASHIER, "wrong")
        rule.waitForText("Invalid email or password")
        rule.onNodeWithText("Sign in").assertIsDisplayed()

        // The cashier is logged in elsewhere: the second login asks before taking the session over.
        Backend.login(CASHIER, "cashier123")
        // Only the password is replaced; the email from the failed attempt stays in its field.
        rule.onNodeWithText("Password").performTextReplacement("cashier123")
        rule.onNodeWithText("Login").performClick()
        // Login does not finish on the first tap here. The dashboard appears only after "Log in
        // anyway" is confirmed, and that confirmed login must still save a token.
        rule.waitForText("Log in anyway")
        rule.onNodeWithText("Log in anyway").performClick()
        rule.waitForText("Cola")
        assertNotNull(prefs().getString("auth_token", null))
    }

    @Test
    fun backFromAnotherTabSelectsPosAgain() {
        startApp(ADMIN)
        rule.waitForText("Cola")
        rule.onNodeWithText("Products").performClick()
        rule.onNodeWithContentDescription("Add").assertIsDisplayed()
        // Back is sent through the activity's dispatcher on its main thread, as the system back
        // button would send it.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onAllNodesWithText("POS").assertCountEquals(2) // the title and the tab
        // Add belongs to the Products tab, so its absence shows that tab was left.
        rule.onNodeWithContentDescription("Add").assertDoesNotExist()
    }

    @Test
    fun offlineBannerFollowsTheNetwork() {
        startApp()
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        // A shadow network is enough. Every registered callback receives onLost and then
        // onAvailable directly, so the banner must follow callbacks alone.
        val network = ShadowNetwork.newInstance(1)
        rule.runOnIdle { shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) } }
        rule.waitForText("No Internet Connection")
        rule.runOnIdle { shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) } }
        // The banner can take a moment to go, so the test polls for up to 5 seconds until no node
        // with its text remains.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("No Internet Connection").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun profileSheetShowsUserForgetsPrinterAndLogsOut() {
        val printerPrefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("nexus_pos_printer_prefs", Context.MODE_PRIVATE)
        // A printer address is stored before start-up, so the button has something to remove from
        // this file and key.
        printerPrefs.edit().putString("saved_printer_mac", "00:11:22:33:44:55").commit()
        startApp(ADMIN)
        rule.waitForText("Cola")
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.waitForText("Alex Admin")
        rule.onNodeWithText("ADMIN").assertIsDisplayed()
        rule.onNodeWithText("Main Street Branch").assertIsDisplayed()

        rule.onNodeWithText("Forget saved printer").performClick()
        // This lets the click handler and its toast finish before the preference and the latest
        // toast are read.
        rule.waitForIdle()
        assertNull(printerPrefs.getString("saved_printer_mac", null))
        assertEquals("Saved printer forgotten", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("Log out").performClick()
        rule.waitForText("Sign in")
        // Logging out must remove both session entries, not only return to the login screen.
        assertNull(prefs().getString("auth_token", null))
        assertNull(prefs().getString("auth_user", null))
    }
}
