/*
 * Shows a user's role as a small semibold label whose color depends on the role, falling back to
 * the text "N/A" when there is no user or role.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevio.app.data.models.UserData
import com.garnevio.app.ui.theme.NexusPrimaryDark
import com.garnevio.app.ui.theme.NexusSecondary
import com.garnevio.app.ui.theme.NexusWarning

@Composable
fun UserRoleText(user: UserData?) {
    // Role matching is exact and case-sensitive, so "admin", any other role, or a null user all
    // use NexusSecondary.
    Text(
        text = user?.role ?: "N/A",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        color = when (user?.role) {
            "ADMIN" -> NexusPrimaryDark
            "MANAGER" -> NexusWarning
            else -> NexusSecondary
        },
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
