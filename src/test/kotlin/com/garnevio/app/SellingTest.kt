/*
 * UI tests for selling on the POS tab: search and category filter, cart editing, checkout, the
 * receipt dialog and printing. Checkout results are confirmed on the backend through sales(),
 * which reads the sale history with the session token from prefs().
 */
package com.garnevio.app

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garnevio.app.data.models.ProductRequest
import com.garnevio.app.data.models.SaleHistoryResponse
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SellingTest : AppTest() {
    private fun token() = prefs().getString("auth_token", null)

    private fun sales() = Gson().fromJson(Backend.call("GET", "sales", token()), SaleHistoryResponse::class.java)

    /**
     * Each tap adds one of that product to the cart, after which the cart sheet is opened and
     * Checkout is pressed.
     */
    private fun checkOut(vararg products: String) {
        products.forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("View Cart >>").performClick()
        rule.onNodeWithText("Checkout").performClick()
    }

    @Test
    fun posSearchesFiltersRefreshesAndShowsErrors() {
        startApp(CASHIER)
        rule.waitForText("Potato Chips")
        // Search and category filter apply together. "co" keeps Cola and Cookie, and then Snacks
        // leaves only Cookie.
        rule.onNodeWithText("Search products").performTextInput("co")
        rule.onNodeWithText("Cola").assertIsDisplayed()
        rule.onAllNodesWithText("Potato Chips").assertCountEquals(0)
        rule.onNodeWithText("Snacks").performClick()
        rule.onNodeWithText("Cookie").assertIsDisplayed()
        rule.onAllNodesWithText("Cola").assertCountEquals(0)

        // A product created directly on the backend shows up after Refresh reloads the list.
        Backend.call("POST", "products", token(), ProductRequest(name = "Cocoa Bar", price = 2.0, categoryId = "cat-snacks"))
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText("Cocoa Bar")

        // A refused load shows the backend's answer instead of the list.
        Backend.reset()
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText("Session expired", substring = true)
    }

    @Test
    fun cartAddsChangesRemovesAndClears() {
        startApp(CASHIER)
        rule.waitForText("Cookie")
        // Two Colas, Potato Chips and Cookie make 3 distinct lines, and 2 × 1.50 + 1.75 + 0.80 =
        // 5.55.
        listOf("Cola", "Cola", "Potato Chips", "Cookie").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Cart (3 items)").assertIsDisplayed()
        rule.onNodeWithText("Total: ₱ 5.55").assertIsDisplayed()
        rule.onNodeWithText("3").assertIsDisplayed()

        rule.onNodeWithText("View Cart >>").performClick()
        // Each line reads quantity x unit price = line total, with two decimals.
        rule.onNodeWithText("2 x ₱ 1.50 = ₱ 3.00").assertIsDisplayed()
        rule.onNodeWithContentDescription("Increase Potato Chips").performClick()
        rule.onNodeWithContentDescription("Decrease Cola").performClick()
        rule.onNodeWithText("1 x ₱ 1.50 = ₱ 1.50").assertIsDisplayed()
        // This takes Cola from 1 to 0, which removes its line instead of leaving a zero quantity.
        rule.onNodeWithContentDescription("Decrease Cola").performClick()
        rule.onNodeWithContentDescription("Remove Cookie").performClick()
        rule.onAllNodesWithText("Cola").assertCountEquals(1) // the product list only
        // What remains is Potato Chips at 2 after the increase, so the total is 2 × 1.75 = 3.50.
        rule.onNodeWithText("2 x ₱ 1.75 = ₱ 3.50").assertIsDisplayed()
        rule.onAllNodesWithText("Total: ₱ 3.50").assertCountEquals(2) // cart bar and sheet

        rule.onNodeWithText("Clear cart").performClick()
        // An empty cart hides the cart bar.
        rule.onAllNodesWithText("View Cart >>").assertCountEquals(0)
    }

    @Test
    fun checkoutCreatesSaleAndShowsItsReceipt() {
        startApp(CASHIER)
        rule.waitForText("Cola")
        checkOut("Cola", "Potato Chips")
        rule.waitForText("Sale complete")
        // The dialog prints raw Doubles after a dollar sign: 1.5 + 1.75 gives the total "$3.25".
        rule.onNodeWithText("1 x Cola @ $1.5").assertIsDisplayed()
        rule.onNodeWithText("1 x Potato Chips @ $1.75").assertIsDisplayed()
        rule.onNodeWithText("$3.25").assertIsDisplayed()
        // A completed checkout empties the cart.
        rule.onAllNodesWithText("View Cart >>").assertCountEquals(0)
        // The new sale comes first in the history, with the same amount and the items in cart
        // order.
        val sale = sales().sales.first()
        assertEquals(3.25, sale.netAmount, 0.001)
        assertEquals(listOf("Cola", "Potato Chips"), sale.items.map { it.product.name })
    }

    @Test
    fun checkoutWithoutBranchKeepsCart() {
        startApp("nobranch@shop.test")
        rule.waitForText("Cola")
        checkOut("Cola")
        rule.waitForIdle()
        // A user without a branch gets a toast and keeps the cart, and the backend still holds
        // only its two seeded sales.
        assertEquals("Branch ID is missing. Please assigned a branch to your account.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Cart (1 items)").assertExists()
        assertEquals(2, sales().totalCount)
    }

    @Test
    fun dashboardAsksForBluetoothPermission() {
        startApp(CASHIER)
        rule.waitForText("Cola")
        scenario!!.onActivity {
            // The dashboard's last permission request asked for BLUETOOTH_CONNECT and nothing
            // else.
            assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test
    fun printsReceiptOnPairedPrinterOnly() {
        // bluetooth() is called without pairPrinter(), so the first Print finds no paired printer.
        bluetooth()
        startApp(CASHIER)
        rule.waitForText("Cola")
        checkOut("Cola", "Potato Chips")
        rule.waitForText("Sale complete")
        rule.onNodeWithText("Print").performClick()
        rule.waitForToast("No paired Bluetooth printers found. Please pair your printer first.")

        val printer = pairPrinter()
        rule.onNodeWithText("Print").performClick()
        rule.waitForToast("Printed successfully ✓")
        // printed() returns what the paired printer received. The receipt number is derived from
        // the newest sale in the same way as on screen.
        val receipt = printer.printed()
        listOf("Cola", "Potato Chips", "TOTAL: $3.25", "Receipt #" + sales().sales.first().id.takeLast(8)).forEach {
            assertTrue("$it missing from:\n$receipt", receipt.contains(it))
        }
        // The receipt must end with exactly this control sequence, so nothing may be sent after
        // it.
        assertTrue(receipt.endsWith("\u001DVA\u0010"))
    }
}
