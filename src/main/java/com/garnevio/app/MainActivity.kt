/*
 * Installs a process-wide crash logger, restores a saved login session from private shared
 * preferences, then renders a Compose UI that shows either the login screen or the dashboard. The
 * stored token and the user stored as JSON are read once, before setContent, and seed remembered
 * state. The login and logout callbacks write or clear both preference keys and then change that
 * state, which recomposes into the other screen. A connectivity status flow is collected
 * alongside, and whenever its status is not Available a banner sits above the screen area in the
 * same column.
 */
package com.garnevio.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevio.app.ui.auth.LoginScreen
import com.garnevio.app.ui.dashboard.DashboardScreen
import com.garnevio.app.ui.theme.GarneVioTheme
import com.garnevio.app.utils.NetworkConnectivityObserver

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // 🔥 GLOBAL CRASH LOGGER
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is captured first and called after logging, so the
        // platform's usual crash handling still runs; if no handler was set, the crash is only
        // logged.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("CRASH_TAG", "FATAL CRASH in thread ${thread.name}", throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }

        super.onCreate(savedInstanceState)

        // Session Check Logic
        val sharedPrefs = getSharedPreferences("nexus_pos_prefs", Context.MODE_PRIVATE)
        val savedToken = sharedPrefs.getString("auth_token", null)
        val savedUserJson = sharedPrefs.getString("auth_user", null)
        // A stored user JSON that fails to parse is caught and becomes null, so startup goes to
        // the login screen instead of crashing.
        val savedUser = if (savedUserJson != null) {
            try {
                com.google.gson.Gson().fromJson(savedUserJson, com.garnevio.app.data.models.UserData::class.java)
            } catch (e: Exception) {
                null
            }
        } else null

        setContent {
            // Agar token hai toh state me mark kar do
            var isLoggedIn by remember { mutableStateOf(savedToken != null && savedUser != null) }
            var userToken by remember { mutableStateOf(savedToken ?: "") }
            var loggedInUser by remember { mutableStateOf(savedUser) }

            // The observer is built once per composition with the application context, so it does
            // not hold the activity.
            val connectivityObserver = remember { NetworkConnectivityObserver(applicationContext) }
            // Status starts as Available, so no offline banner shows before the first real status
            // arrives.
            val status by connectivityObserver.observe().collectAsState(initial = com.garnevio.app.utils.ConnectivityObserver.Status.Available)

            GarneVioTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Column {
                        // 🔥 OFFLINE MODE BANNER 🔥
                        if (status != com.garnevio.app.utils.ConnectivityObserver.Status.Available) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(com.garnevio.app.ui.theme.NexusError.copy(alpha = 0.9f))
                                    .padding(8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "No Internet Connection",
                                    color = com.garnevio.app.ui.theme.NexusOnPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // weight(1f) gives this box all the height left in the column after the
                        // optional banner.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Both values are checked, so the !! below runs only when the user is
                            // non-null in this composition.
                            if (isLoggedIn && loggedInUser != null) {
                                DashboardScreen(
                                    token = userToken,
                                    user = loggedInUser!!,
                                    onLogout = {
                                        // Logout par saaf kar dena
                                        sharedPrefs.edit()
                                            .remove("auth_token")
                                            .remove("auth_user")
                                            .apply()
                                        userToken = ""
                                        loggedInUser = null
                                        isLoggedIn = false
                                    }
                                )
                            } else {
                                LoginScreen { user, token ->
                                    // Login successful par token aur user safe kar lo
                                    sharedPrefs.edit()
                                        .putString("auth_token", token)
                                        .putString("auth_user", com.google.gson.Gson().toJson(user))
                                        .apply()

                                    // Setting isLoggedIn last triggers recomposition into
                                    // DashboardScreen with the user and token just stored.
                                    loggedInUser = user
                                    userToken = token
                                    isLoggedIn = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
