/*
 * Records one past sale's net amount, creation time string, item details and a branch that
 * defaults to null.
 */
package com.garnevio.app.data.models

data class SaleHistoryItem(
    val id: String,
    val netAmount: Double,
    val createdAt: String,
    val items: List<SaleItemDetail>,
    val branch: BranchData? = null
)
