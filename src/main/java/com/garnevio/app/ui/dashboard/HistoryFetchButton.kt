/*
 * Shows a search icon button that, when tapped, asks the view model to fetch sale history using
 * the token passed in.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnevio.app.ui.theme.NexusPrimary

@Composable
fun HistoryFetchButton(viewModel: POSViewModel, token: String) {
    // Padding comes before background, so the rounded primary-colored fill is drawn 4dp inside the
    // button's outer bounds.
    IconButton(
        onClick = { viewModel.fetchHistory(token) },
        modifier = Modifier.padding(4.dp).background(NexusPrimary, RoundedCornerShape(8.dp)),
        content = {
            Icon(Icons.Default.Search, contentDescription = null)
        }
    )
}
