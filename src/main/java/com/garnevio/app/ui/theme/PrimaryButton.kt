/*
 * Gives main actions one shared look: a primary background with NexusOnPrimary content, stretched
 * to full width.
 */
package com.garnevio.app.ui.theme

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app's full-width primary action; while [loading] it is disabled and shows a spinner.
 */
@Composable
fun PrimaryButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !loading,
        colors = ButtonDefaults.buttonColors(containerColor = NexusPrimary, contentColor = NexusOnPrimary),
        modifier = Modifier.fillMaxWidth()
    ) {
        // Disabling the button while loading stops a second tap from calling onClick again during
        // the pending action. The 20 dp spinner replaces the label instead of sitting beside it.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = NexusOnPrimary, strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}
