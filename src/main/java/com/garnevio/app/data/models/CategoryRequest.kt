/*
 * Carries a category name plus an optional description that defaults to null.
 */
package com.garnevio.app.data.models

data class CategoryRequest(
    val name: String,
    val description: String? = null
)
