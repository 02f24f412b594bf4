/*
 * Shows a completed sale as a modal receipt with a branch header, one line per cart item and a
 * total. The item lines come from the cartItems passed in, while the header, receipt number and
 * total come from the SaleResponse. Print only calls onPrint, and both Close and dismissing call
 * onDismiss.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.garnevio.app.data.models.SaleResponse
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant

/**
 * The receipt of the sale just made, laid out as PrinterUtils.printReceipt prints it.
 */
@Composable
fun ReceiptDialog(saleResponse: SaleResponse, cartItems: List<CartItem>, onDismiss: () -> Unit, onPrint: () -> Unit) {
    val branch = saleResponse.branch
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sale complete") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    branch?.name ?: "NEXUS POS",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                // Address and phone lines appear only when they are non-blank. This check has
                // already ruled out a null branch and a null field, which the !! on the next line
                // relies on.
                if (!branch?.address.isNullOrBlank()) {
                    Text(branch!!.address!!, color = NexusOnSurfaceVariant, modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                if (!branch?.phone.isNullOrBlank()) {
                    Text("Tel: ${branch!!.phone}", color = NexusOnSurfaceVariant, modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                // The receipt number is the last eight characters of the sale id, or the whole id
                // if it is shorter.
                Text("Receipt #${saleResponse.id.takeLast(8)}", color = NexusOnSurfaceVariant)
                HorizontalDivider()
                // A missing price counts as 0.0 for both the unit price and the line amount.
                // Amounts are Doubles printed without formatting, so 2 of an item at 1.5 read "2 x
                // Cola @ $1.5" and "$3.0".
                cartItems.forEach { item ->
                    val price = item.product.price ?: 0.0
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("${item.quantity} x ${item.product.name ?: "Item"} @ $$price", modifier = Modifier.weight(1f))
                        Text("$${item.quantity * price}")
                    }
                }
                HorizontalDivider()
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("TOTAL", fontWeight = FontWeight.ExtraBold)
                    // The total is the sale's own totalAmount rather than a sum of the lines
                    // above, so it shows whatever the backend recorded.
                    Text("$${saleResponse.totalAmount}", fontWeight = FontWeight.ExtraBold)
                }
            }
        },
        confirmButton = { TextButton(onClick = onPrint) { Text("Print") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
