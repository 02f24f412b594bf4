/*
 * Describes a product where every field except id, including the nested category, is nullable.
 */
package com.garnevio.app.data.models

data class Product(
    val id: String,
    val name: String?,
    val price: Double?,
    val stock: Int?,
    val categoryId: String?,
    val category: Category?
)
