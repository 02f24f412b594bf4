package com.garnevio.app.ui.dashboard

import com.garnevio.app.data.models.Product

/**
 * One cart line: a product and how many of it are being sold.
 */
data class CartItem(
    val product: Product,
    val quantity: Int
)
