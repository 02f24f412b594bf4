/*
 * Holds a sale's id and total; branch defaults to null when not given.
 */
package com.garnevio.app.data.models

data class SaleResponse(
    val id: String,
    val totalAmount: Double,
    val branch: BranchData? = null
)
