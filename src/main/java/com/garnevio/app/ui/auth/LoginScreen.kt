/*
 * Runs the sign-in form. The fields feed a coroutine that posts a LoginRequest and sorts the
 * answer into success, a session conflict or an error. Success hands the user and token to
 * onLoginSuccess. A conflict stores the server's message in askForce, which opens a dialog whose
 * confirm button repeats the same request with force set. Anything else lands in error, which is
 * shown under the password field, and isLoading tracks a request in flight for the button.
 */
package com.garnevio.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garnevio.app.R
import com.garnevio.app.data.models.LoginRequest
import com.garnevio.app.data.models.LoginResponse
import com.garnevio.app.data.models.UserData
import com.garnevio.app.data.remote.RetrofitClient
import com.garnevio.app.ui.theme.NexusError
import com.garnevio.app.ui.theme.PrimaryButton
import com.garnevio.app.utils.toUserFriendlyMessage
import com.google.gson.Gson
import kotlinx.coroutines.launch

/**
 * Email and password login. When the backend answers that the account is active on another
 * device, the cashier may log in anyway, which repeats the request with force = true.
 */
@Composable
fun LoginScreen(onLoginSuccess: (UserData, String) -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null only while the session-conflict dialog should show; it holds the text that dialog
    // displays.
    var askForce by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Reads email and password when it runs, not when it is defined, so the forced retry sends
    // whatever the fields hold at that moment.
    fun login(force: Boolean) {
        scope.launch {
            isLoading = true
            // Clears the last message before each attempt, so a stale error never sits beside a
            // new result.
            error = null
            try {
                // Only the email is trimmed; the password goes exactly as typed.
                val response = RetrofitClient.instance.login(LoginRequest(email.trim(), password, force))
                // A refusal carries the same fields as a success, in the error body.
                val body = response.body()
                    ?: Gson().fromJson(response.errorBody()?.string(), LoginResponse::class.java)
                // The success test comes first and needs both token and user, so a body with a
                // token but no user falls to the last branch. Example: a 401 whose error body has
                // no error field shows "Login failed (401)". With no error body at all, Gson
                // returns null for the null string and the same fallback is used.
                when {
                    body?.token != null && body.user != null -> onLoginSuccess(body.user, body.token)
                    body?.code == "SESSION_ACTIVE" -> askForce = body.error ?: "This account is logged in on another device."
                    else -> error = body?.error ?: "Login failed (${response.code()})"
                }
            } catch (e: Exception) {
                // Network failures and an error body that Gson cannot parse both end up here.
                error = e.toUserFriendlyMessage()
            } finally {
                // Runs after every outcome, including the conflict case, so the button's loading
                // state always ends.
                isLoading = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(painterResource(R.drawable.logo_short), contentDescription = "Logo", modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(16.dp))
        Text("Sign in", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = NexusError, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(24.dp))
        PrimaryButton("Login", loading = isLoading) {
            // A blank or whitespace-only field stops the request here, before any network call.
            if (email.isBlank() || password.isBlank()) {
                error = "Please enter your email and password"
            } else {
                login(force = false)
            }
        }
    }

    // Both buttons clear askForce first, which closes the dialog. Confirm then sends the forced
    // login, while cancel leaves the user on the form with no error shown.
    askForce?.let { message ->
        AlertDialog(
            onDismissRequest = { askForce = null },
            title = { Text("Account in use") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { askForce = null; login(force = true) }) { Text("Log in anyway") }
            },
            dismissButton = {
                TextButton(onClick = { askForce = null }) { Text("Cancel") }
            }
        )
    }
}
