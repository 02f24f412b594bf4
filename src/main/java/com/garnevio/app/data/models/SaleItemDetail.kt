/*
 * Describes one sold line: quantity, subtotal and the full product record.
 */
package com.garnevio.app.data.models

data class SaleItemDetail(
    val id: String,
    val quantity: Int,
    val subtotal: Double,
    val product: Product
)
