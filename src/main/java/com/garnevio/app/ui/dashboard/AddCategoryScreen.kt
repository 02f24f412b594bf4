/*
 * Shows a form for a new category and hands the trimmed name and optional description to the view
 * model's addCategory. The view model reports back through an (ok, message) callback. On success
 * the screen shows a toast and pops itself off the navigation stack; on failure it keeps the form
 * and shows the message.
 */
package com.garnevio.app.ui.dashboard

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.garnevio.app.ui.theme.NexusError
import com.garnevio.app.ui.theme.PrimaryButton

@Composable
fun AddCategoryScreen(token: String, viewModel: POSViewModel, navController: NavController) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("New category", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Category name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Description (optional)") },
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = NexusError) }
        // isAddingCategory comes from the view model, so the button reflects the request in flight
        // there rather than local state.
        PrimaryButton("Save category", loading = viewModel.isAddingCategory) {
            if (name.isBlank()) {
                error = "Category name is required"
                // Returns from the click lambda only; nothing is sent while the name is blank.
                return@PrimaryButton
            }
            // Clears an earlier error before the new attempt, so only this attempt's result is
            // shown.
            error = null
            // The name is trimmed, a blank description becomes null and a non-blank one goes as
            // typed.
            viewModel.addCategory(token, name.trim(), description.ifBlank { null }) { ok, message ->
                if (ok) {
                    Toast.makeText(context, "Category added", Toast.LENGTH_SHORT).show()
                    navController.popBackStack()
                } else {
                    // A failure without a message still shows a fixed fallback, and the typed
                    // fields stay for a retry.
                    error = message ?: "Failed to create category"
                }
            }
        }
    }
}
