/*
 * Lays out the cart from the view model's cartItems, with a row of controls per line, a total from
 * cartTotal and a Checkout button. Each control calls back into the view model. Checkout passes
 * token and branchId to the view model's checkout, whose callback gives ok and an untyped result.
 * On success the result goes to onCheckout as a SaleResponse; on failure its text is shown in a
 * toast.
 */
package com.garnevio.app.ui.dashboard

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevio.app.data.models.SaleResponse
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant
import com.garnevio.app.ui.theme.PrimaryButton

/**
 * The cart sheet's content. A failed checkout shows its message and leaves the cart as it was.
 */
@Composable
fun CartSheet(viewModel: POSViewModel, token: String, branchId: String, onCheckout: (SaleResponse) -> Unit) {
    // Read once here because Toast needs a Context, and the checkout callback runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Cart", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Clears the cart without asking for confirmation.
            TextButton(onClick = { viewModel.clearCart() }) { Text("Clear cart") }
        }
        // Uses a plain forEach rather than a lazy list, since the rows sit inside a vertically
        // scrolling Column, where a LazyColumn cannot be measured.
        viewModel.cartItems.forEach { item ->
            val price = item.product.price ?: 0.0
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.product.name ?: "Item", fontWeight = FontWeight.SemiBold)
                    // A null price counts as 0.0. Example: quantity 3 at 12.5 reads "3 x ₱ 12.50 =
                    // ₱ 37.50".
                    Text(
                        "${item.quantity} x ₱ ${"%.2f".format(price)} = ₱ ${"%.2f".format(price * item.quantity)}",
                        color = NexusOnSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                IconButton(onClick = { viewModel.decreaseQuantity(item.product) }) {
                    Icon(Icons.Default.Remove, contentDescription = "Decrease ${item.product.name}")
                }
                Text("${item.quantity}", fontWeight = FontWeight.Bold)
                // Increase calls the same addToCart that a product tap on PosScreen uses.
                IconButton(onClick = { viewModel.addToCart(item.product) }) {
                    Icon(Icons.Default.Add, contentDescription = "Increase ${item.product.name}")
                }
                IconButton(onClick = { viewModel.removeFromCart(item.product) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove ${item.product.name}")
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // The total is read from the view model, not summed here from the lines shown above.
        Text(
            "Total: ₱ ${"%.2f".format(viewModel.cartTotal)}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Checkout", loading = viewModel.isCheckoutLoading) {
            // On success the result must be a SaleResponse, since it is cast without a check.
            viewModel.checkout(token, branchId) { ok, result ->
                if (ok) {
                    onCheckout(result as SaleResponse)
                } else {
                    // A null failure result shows "Sale failed"; any other value is shown through
                    // its toString.
                    Toast.makeText(context, result?.toString() ?: "Sale failed", Toast.LENGTH_LONG).show()
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
