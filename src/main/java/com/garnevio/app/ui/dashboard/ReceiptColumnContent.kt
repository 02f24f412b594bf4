/*
 * Renders a sale receipt as a print preview in Compose, from a branch header, receipt number and
 * date through one line per sold item down to a bold total. ReceiptColumnContent keeps the sale
 * and the already formatted id and date strings, and its invoke draws them in one fixed
 * top-to-bottom order. Because invoke is an extension on ColumnScope, it can only be called where
 * a ColumnScope receiver is in scope, such as inside another Column's content.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant
import com.garnevio.app.ui.theme.NexusPrimary

/**
 * receiptId and dateStr are printed exactly as given, so callers must format them before
 * constructing this.
 */
class ReceiptColumnContent(
    private val sale: SaleHistoryItem,
    private val receiptId: String,
    private val dateStr: String
) {
    /**
     * The outer ColumnScope receiver only limits where this can be called; every align below
     * resolves against the inner Column's scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Padding comes before fillMaxWidth, so the column spans the parent's width while its
        // content gets that width minus 32dp.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Falls back to the fixed title when branch or its name is null.
            Text(
                text = sale.branch?.name ?: "NEXUS POS",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                textAlign = TextAlign.Center
            )
            // isNullOrBlank covers a null branch, a null address and a whitespace-only address,
            // which is what makes the !! assertions on the next lines hold.
            if (!sale.branch?.address.isNullOrBlank()) {
                Text(
                    text = sale.branch!!.address!!,
                    color = NexusOnSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    textAlign = TextAlign.Center
                )
            }
            // Same guard as the address, so a missing or blank phone drops the whole "Tel:" line
            // rather than printing the label alone.
            if (!sale.branch?.phone.isNullOrBlank()) {
                Text(
                    text = "Tel: ${sale.branch!!.phone}",
                    color = NexusOnSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    textAlign = TextAlign.Center
                )
            }
            
            Spacer(Modifier.height(4.dp))
            // align overrides the column's Start alignment for this line only; the receipt number
            // and date below stay left-aligned.
            Text(
                text = "Print Preview",
                color = NexusOnSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            Spacer(Modifier.height(12.dp))
            Text(
                text = "Receipt #$receiptId",
                color = NexusOnSurfaceVariant,
                fontSize = 12.sp
            )
            Text(
                text = "Date: $dateStr",
                color = NexusOnSurfaceVariant,
                fontSize = 12.sp
            )
            
            // The vertical padding leaves 12dp of space above and below the 1dp line.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                thickness = 1.dp,
                color = Color.LightGray
            )
            
            // Items
            sale.items.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) gives the name only the width left after the subtotal is
                    // measured, so a long name is cut to one ellipsized line and never pushes the
                    // price off the row.
                    Text(
                        text = "${item.quantity} x ${item.product.name}",
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // In "$${item.subtotal}" the first $ is a literal dollar sign and the rest is
                    // the template, so a subtotal of 12.5 renders as "$12.5" with no rounding or
                    // currency formatting.
                    Text(
                        text = "$${item.subtotal}",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Also added after the last item, so the gap before the next divider is 4dp plus
                // the divider's 12dp padding.
                Spacer(Modifier.height(4.dp))
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                thickness = 1.dp,
                color = Color.LightGray
            )
            
            // Totals
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "TOTAL",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // Shows sale.netAmount as given rather than a sum of the item subtotals above,
                // with the same literal dollar prefix and no formatting.
                Text(
                    text = "$${sale.netAmount}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = NexusPrimary
                )
            }
            // Adds 8dp of bottom space under the total inside the padded column.
            Spacer(Modifier.height(8.dp))
        }
    }
}
