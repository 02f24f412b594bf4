/*
 * Callable that, when invoked, writes its sale into the shared preview state, so that sale becomes
 * the selected preview.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.runtime.MutableState

import com.garnevio.app.data.models.SaleHistoryItem

class SelectPreviewSale(private val sale: SaleHistoryItem, private val previewHistorySale: MutableState<SaleHistoryItem?>) : () -> Unit {
    override fun invoke() {
        previewHistorySale.value = sale
    }
}
