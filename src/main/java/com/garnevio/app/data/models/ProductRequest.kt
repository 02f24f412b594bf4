/*
 * Only name and price are required; cost defaults to 0.0, unit to "pcs", and the other fields to
 * null.
 */
package com.garnevio.app.data.models

data class ProductRequest(
    val name: String,
    val barcode: String? = null,
    val description: String? = null,
    val price: Double,
    val cost: Double = 0.0,
    val unit: String = "pcs",
    val categoryId: String? = null
)
