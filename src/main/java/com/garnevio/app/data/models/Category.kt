package com.garnevio.app.data.models

/**
 * The description is optional, as CategoryRequest sends it.
 */
data class Category(
    val id: String,
    val name: String,
    val description: String? = null
)
