/*
 * Carries one product line to submit by product id, quantity and unit price.
 */
package com.garnevio.app.data.models

data class SaleItemRequest(
    val productId: String,
    val quantity: Int,
    val unitPrice: Double
)
