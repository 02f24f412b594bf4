/*
 * Suspending wrapper that prints a past sale's receipt through PrinterUtils.printHistoryReceipt.
 */
package com.garnevio.app.ui.dashboard

import android.content.Context

import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.utils.PrinterUtils

suspend fun printSaleReceipt(context: Context, sale: SaleHistoryItem) {
    PrinterUtils.printHistoryReceipt(context, sale)
}
