/*
 * Gives every page the same size of 50 and ignores the page number.
 */
package com.garnevio.app.ui.dashboard

object PageSizeProvider : (Int) -> Int {
    override fun invoke(page: Int): Int = 50
}
