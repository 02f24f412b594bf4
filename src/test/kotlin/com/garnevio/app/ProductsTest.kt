/*
 * UI tests for the Products tab: the catalogue listing, the absence of Add for a cashier, and the
 * admin forms for new categories and products. The form tests read the backend through list() to
 * prove that an invalid form sent nothing and a valid one stored exactly what was typed.
 */
package com.garnevio.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garnevio.app.data.models.Category
import com.garnevio.app.data.models.Product
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductsTest : AppTest() {
    /**
     * Fetches a collection with the stored session token and decodes the JSON array with Gson,
     * bypassing the UI.
     */
    private fun <T> list(path: String, type: Class<Array<T>>): List<T> =
        Gson().fromJson(Backend.call("GET", path, prefs().getString("auth_token", null)), type).toList()

    /**
     * Add leads to the form chosen by its content description, which is passed in as button.
     */
    private fun openForm(button: String) {
        rule.waitForText("Cola")
        rule.onNodeWithText("Products").performClick()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithContentDescription(button).performClick()
    }

    @Test
    fun productsTabListsProductsWithCategoriesAndNoAddForCashier() {
        startApp(CASHIER)
        rule.waitForText("Cola")
        rule.onNodeWithText("Products").performClick()
        rule.waitForText("Drinks")
        // The four seeded products split two per category, and ProductsScreen prints each
        // product's category, so each name appears twice.
        rule.onAllNodesWithText("Drinks").assertCountEquals(2)
        rule.onAllNodesWithText("Snacks").assertCountEquals(2)
        rule.onNodeWithText("₱ 1.75").assertIsDisplayed()
        rule.onAllNodesWithContentDescription("Add").assertCountEquals(0)
    }

    @Test
    fun adminAddsCategoryButNotWithoutName() {
        startApp(ADMIN)
        openForm("Add Category")
        rule.onNodeWithText("Save category").performClick()
        rule.onNodeWithText("Category name is required").assertIsDisplayed()
        // The backend still has two categories, so the empty name was stopped before any request
        // was sent.
        assertEquals(2, list("categories", Array<Category>::class.java).size)

        rule.onNodeWithText("Category name").performTextInput("Bakery")
        rule.onNodeWithText("Save category").performClick()
        rule.waitForToast("Category added")
        // The new category is looked for on the POS tab, where category names are shown.
        rule.onNodeWithText("POS").performClick()
        rule.waitForText("Bakery")
        assertEquals("Bakery", list("categories", Array<Category>::class.java).last().name)
    }

    @Test
    fun adminAddsProductButNotWithBadPrice() {
        startApp(ADMIN)
        openForm("Add Product")
        rule.onNodeWithText("Product name").performTextInput("Green Tea")
        rule.onNodeWithText("Price").performTextInput("abc")
        rule.onNodeWithText("Save product").performScrollTo().performClick()
        rule.onNodeWithText("Enter a valid price").assertIsDisplayed()
        // The bad price left the backend's four products untouched.
        assertEquals(4, list("products", Array<Product>::class.java).size)

        rule.onNodeWithText("Price").performTextReplacement("2.5")
        rule.onNodeWithText("Drinks").performClick()
        rule.onNodeWithText("Save product").performScrollTo().performClick()
        rule.waitForToast("Product added")
        rule.waitForText("Green Tea")
        // A third Drinks entry shows the list was reloaded with the new product under that
        // category.
        rule.onAllNodesWithText("Drinks").assertCountEquals(3)
        val added = list("products", Array<Product>::class.java).last()
        assertEquals(listOf("Green Tea", "Drinks"), listOf(added.name, added.category?.name))
        // The typed text "2.5" is stored as the Double 2.5.
        assertEquals(2.5, added.price!!, 0.0)
    }
}
