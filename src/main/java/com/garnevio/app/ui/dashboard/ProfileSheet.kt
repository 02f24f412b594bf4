/*
 * Builds the profile sheet from the signed-in user: name, email, branch and role, followed by two
 * actions. Forgetting the printer clears the saved printer through PrinterUtils and confirms with
 * a toast. The caller owns the sheet's visibility and passes in onShowProfileSheetChange, which
 * log out uses to hide the sheet.
 */
package com.garnevio.app.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevio.app.data.models.UserData
import com.garnevio.app.ui.theme.NexusError
import com.garnevio.app.ui.theme.NexusOnPrimary
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant
import com.garnevio.app.utils.PrinterUtils

/**
 * The profile bottom sheet's content. Log out closes the sheet before handing on to onLogout.
 */
@Composable
fun ProfileSheet(user: UserData?, onLogout: () -> Unit, context: Context, onShowProfileSheetChange: (Boolean) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null user still renders. Each line falls back to a fixed text, and the email line
        // falls back to an empty string.
        Text(user?.name ?: "Unknown user", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(user?.email ?: "", color = NexusOnSurfaceVariant)
        Text(user?.branchName ?: "No branch assigned", color = NexusOnSurfaceVariant)
        // The same possibly null user is passed on, and the role line is left to UserRoleText.
        UserRoleText(user)
        Spacer(Modifier.height(16.dp))
        // Only the saved printer is cleared. The session and the sheet stay as they are, so the
        // user can forget a printer and keep working.
        OutlinedButton(
            onClick = {
                PrinterUtils.clearSavedPrinter(context)
                Toast.makeText(context, "Saved printer forgotten", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Forget saved printer")
        }
        Spacer(Modifier.height(8.dp))
        // The two calls run in this order on one click, so the sheet has already been asked to
        // hide by the time onLogout starts.
        Button(
            onClick = {
                onShowProfileSheetChange(false)
                onLogout()
            },
            colors = ButtonDefaults.buttonColors(containerColor = NexusError, contentColor = NexusOnPrimary),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Log out")
        }
        Spacer(Modifier.height(24.dp))
    }
}
