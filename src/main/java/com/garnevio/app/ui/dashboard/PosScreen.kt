/*
 * Shows the selling tab. Products from the view model are filtered on the device by the search
 * text and the selected category. Each visible product is a card whose tap calls addToCart. Search
 * text, selected category, loading and error state all live in the view model, and every
 * recomposition rebuilds the visible list from them.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevio.app.ui.theme.NexusError
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant
import com.garnevio.app.ui.theme.NexusSurface

/**
 * The selling tab: search and category chips narrow the product list; a tap adds one to the cart.
 */
@Composable
fun PosScreen(viewModel: POSViewModel, userRole: String) {
    // Trimmed here so leading or trailing spaces never hide a match, while the field still shows
    // the raw text.
    val query = viewModel.posSearchQuery.trim()
    // A product passes when the query is empty or its name contains it, ignoring case, and when no
    // category is selected or its category matches. Example: the query "tea" keeps "Milk Tea", and
    // a null name never matches a non-empty query. The category id comes from categoryId, falling
    // back to category?.id, so a product with neither shows only under All.
    val visibleProducts = viewModel.products.filter { product ->
        (query.isEmpty() || product.name?.contains(query, ignoreCase = true) == true) &&
            (viewModel.selectedCategoryId == null ||
                (product.categoryId ?: product.category?.id) == viewModel.selectedCategoryId)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = viewModel.posSearchQuery,
            onValueChange = { viewModel.posSearchQuery = it },
            label = { Text("Search products") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The All chip maps to a null selection, which turns off the category test above.
            item {
                FilterChip(
                    selected = viewModel.selectedCategoryId == null,
                    onClick = { viewModel.selectedCategoryId = null },
                    label = { Text("All") }
                )
            }
            // Keyed by category id, so ids must be unique, because lazy lists reject duplicate
            // keys.
            items(viewModel.categories, key = { it.id }) { category ->
                FilterChip(
                    selected = viewModel.selectedCategoryId == category.id,
                    onClick = { viewModel.selectedCategoryId = category.id },
                    label = { Text(category.name) }
                )
            }
        }
        if (viewModel.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        // The error is shown alongside whatever list is present; it does not hide the products.
        viewModel.errorMessage?.let {
            Text(it, color = NexusError, modifier = Modifier.padding(12.dp))
        }
        // Shown only after loading ends, so the list does not read as empty while products are
        // still arriving.
        if (!viewModel.isLoading && visibleProducts.isEmpty()) {
            Text("No products found", color = NexusOnSurfaceVariant, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each tap adds the whole Product to the cart through the view model, the same call
            // CartSheet's plus button makes.
            items(visibleProducts, key = { it.id }) { product ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.addToCart(product) },
                    colors = CardDefaults.cardColors(containerColor = NexusSurface)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(product.name ?: "-", fontWeight = FontWeight.SemiBold)
                            // A missing stock or price shows "-" rather than zero.
                            Text("Stock: ${product.stock ?: "-"}", color = NexusOnSurfaceVariant)
                        }
                        Text(
                            product.price?.let { "₱ ${"%.2f".format(it)}" } ?: "-",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
