/*
 * Draws one past sale as a tappable column. A short receipt number and the net amount share the
 * first row, followed by the trimmed timestamp, the branch name when present and the item count.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant

/**
 * One sale's card content; a tap puts the sale into the preview state.
 */
@Composable
fun HistorySaleItemContent(sale: SaleHistoryItem, previewHistorySale: MutableState<SaleHistoryItem?>) {
    // clickable comes before padding, so the padded margin is part of the tap area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = SelectPreviewSale(sale, previewHistorySale))
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // takeLast keeps the id's last eight characters, or the whole id when it is shorter.
            Text("Receipt #${sale.id.takeLast(8)}", fontWeight = FontWeight.Bold)
            Text("₱ ${"%.2f".format(sale.netAmount)}", fontWeight = FontWeight.Bold)
        }
        // An ISO-style "yyyy-MM-ddTHH:mm:ss" timestamp becomes "yyyy-MM-dd HH:mm": the T turns
        // into a space and the first 16 characters remain.
        Text(sale.createdAt.replace("T", " ").take(16), color = NexusOnSurfaceVariant)
        sale.branch?.name?.let { Text(it, color = NexusOnSurfaceVariant) }
        Text("${sale.items.size} items", color = NexusOnSurfaceVariant)
    }
}
