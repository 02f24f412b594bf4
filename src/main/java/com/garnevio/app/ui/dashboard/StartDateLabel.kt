/*
 * Draws the end-date label inside a row: a calendar icon, an 8dp gap, then either the view model's
 * chosen end date or a placeholder when none is set.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevio.app.ui.theme.NexusOnBackground
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant

@Composable
fun RowScope.StartDateLabel(viewModel: POSViewModel) {
    Icon(Icons.Default.DateRange, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // When historyStartDate is null, the placeholder "Start Date" appears in the muted variant
    // color; once a date is set, its text shows in the stronger background-contrast color.
    Text(viewModel.historyStartDate ?: "Start Date", color = if (viewModel.historyStartDate == null) NexusOnSurfaceVariant else NexusOnBackground, fontSize = 12.sp)
}
