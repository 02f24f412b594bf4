/*
 * Groups a list of past sales with their count and total amount.
 */
package com.garnevio.app.data.models

data class SaleHistoryResponse(
    val sales: List<SaleHistoryItem>,
    val totalCount: Int,
    val totalAmount: Double
)
