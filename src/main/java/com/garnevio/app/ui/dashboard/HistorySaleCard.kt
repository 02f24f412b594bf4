/*
 * Wraps one past sale in a rounded, slightly raised surface card whose inner content is drawn by
 * HistorySaleItemContent. The preview state is passed to that content unchanged. The card can only
 * be called inside an AnimatedVisibilityScope.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.ui.theme.NexusSurface

@Composable
fun AnimatedVisibilityScope.HistorySaleCard(sale: SaleHistoryItem, previewHistorySale: MutableState<SaleHistoryItem?>) {
    // animateContentSize makes the card's size change smoothly whenever its inner content grows or
    // shrinks.
    Card(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = NexusSurface),
        elevation = CardDefaults.cardElevation(2.dp),
        content = {
            HistorySaleItemContent(sale, previewHistorySale)
        }
    )
}
