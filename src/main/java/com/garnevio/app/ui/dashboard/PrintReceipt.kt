/*
 * Hands a finished sale, together with the cart items as they stood at checkout, to the printer
 * code, so the receipt lists what was actually sold.
 */
package com.garnevio.app.ui.dashboard

import android.content.Context

import com.garnevio.app.data.models.SaleResponse
import com.garnevio.app.utils.PrinterUtils

/**
 * Suspends, so call it from a coroutine. It only forwards to PrinterUtils.printReceipt, and does
 * nothing without a sale.
 */
suspend fun printReceipt(context: Context, saleResponse: SaleResponse?, cartItemsSnapshot: List<CartItem>) {
    saleResponse?.let { PrinterUtils.printReceipt(context, it, cartItemsSnapshot) }
}
