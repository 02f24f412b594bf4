/*
 * Renders the catalogue held by POSViewModel as a read-only scrolling list of cards; nothing here
 * changes the view model. While the view model reports loading, a thin progress bar sits above the
 * list, which stays on screen beneath it.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevio.app.ui.theme.NexusOnSurfaceVariant
import com.garnevio.app.ui.theme.NexusSurface

/**
 * The catalogue as the backend holds it; a missing field shows as "-".
 */
@Composable
fun ProductsScreen(viewModel: POSViewModel) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The bar is drawn in addition to the list, not instead of it, so products already loaded
        // stay visible during a reload.
        if (viewModel.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by product id keeps each card tied to its product across reloads, so ids must
            // be unique within the list; LazyColumn rejects duplicate keys.
            items(viewModel.products, key = { it.id }) { product ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = NexusSurface)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(product.name ?: "-", fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text(product.category?.name ?: "-", color = NexusOnSurfaceVariant)
                            // The price gets two decimals after the ₱ sign, so 1.75 shows as "₱
                            // 1.75" and 3.0 as "₱ 3.00". A null price shows a bare "-" with no
                            // sign.
                            Text(product.price?.let { "₱ ${"%.2f".format(it)}" } ?: "-")
                            // A null stock still keeps the label and reads "Stock: -".
                            Text("Stock: ${product.stock ?: "-"}", color = NexusOnSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
