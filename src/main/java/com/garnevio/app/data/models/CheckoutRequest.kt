/*
 * Groups the branch id, line items, discount value and note for one checkout.
 */
package com.garnevio.app.data.models

data class CheckoutRequest(
    val branchId: String,
    val items: List<SaleItemRequest>,
    val discount: Double,
    val note: String
)
