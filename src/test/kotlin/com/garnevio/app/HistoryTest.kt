/*
 * UI tests for the sales history screen: text search, date filtering, search answers arriving out
 * of order, and the print preview of a past sale. The backend starts with two older sales,
 * aa11bb22 and cc33dd44. Tests that need a sale from today create one with a direct POST.
 */
package com.garnevio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.garnevio.app.data.models.CheckoutRequest
import com.garnevio.app.data.models.SaleItemRequest
import com.garnevio.app.data.models.SaleResponse
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.BackendStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HistoryTest : AppTest() {
    /**
     * Waiting for "Receipt #aa11bb22" confirms the history has loaded before a test reads it.
     */
    private fun openHistory() {
        rule.waitForText("Cola")
        rule.onNodeWithText("History").performClick()
        rule.waitForText("Receipt #aa11bb22")
    }

    /**
     * Reads the first text of every node containing "Receipt #", in screen order, so whole lists
     * can be compared exactly.
     */
    private fun receipts() = rule.onAllNodesWithText("Receipt #", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    private fun searchFor(text: String) {
        rule.onNodeWithText("Receipt or product").performTextReplacement(text)
        // The search button is taken to be the field's only clickable sibling that carries no
        // text.
        rule.onNodeWithText("Receipt or product").onSiblings().filterToOne(hasClickAction() and !hasText("", substring = true)).performClick()
    }

    private fun search(text: String, expected: List<String>) {
        searchFor(text)
        // Results arrive asynchronously, so the test polls for up to 10 seconds until the list
        // matches exactly.
        rule.waitUntil(10_000) { receipts() == expected }
    }

    @Test
    fun historyFiltersByDateRangeAndText() {
        startApp(ADMIN)
        // The sale is created through the backend rather than the UI, giving the history exactly
        // one sale from today: 2 of p-chips at 1.75.
        val sale = Gson().fromJson(
            Backend.call("POST", "sales", prefs().getString("auth_token", null),
                CheckoutRequest("br-main", listOf(SaleItemRequest("p-chips", 2, 1.75)), 0.0, "")),
            SaleResponse::class.java
        )
        val today = "Receipt #" + sale.id.takeLast(8)
        openHistory()
        // Newest first: today's sale, then the two older ones.
        assertEquals(listOf(today, "Receipt #cc33dd44", "Receipt #aa11bb22"), receipts())

        search("cookie", listOf("Receipt #aa11bb22"))
        search("cc33dd44", listOf("Receipt #cc33dd44"))
        search("no such thing", emptyList())
        rule.onNodeWithText("No sales found").assertIsDisplayed()

        // The pickers open on today; confirming both limits the list to today's sale.
        rule.onNodeWithText("Start Date").performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("End Date").performClick()
        rule.onNodeWithText("OK").performClick()
        // Empty text reruns the search with only the date range in effect.
        search("", listOf(today))
    }

    @Test
    fun earlierSearchAnsweredLastDoesNotReplaceTheLaterOne() {
        startApp(ADMIN)
        openHistory()
        // The network holds the first search's answer back until the second one has been shown.
        val release = CountDownLatch(1)
        // This handler replaces the /api/sales context. Requests whose query contains cookie wait
        // on the latch for up to 10 seconds, and every request is then answered by
        // BackendStub.respond.
        Backend.server.createContext("/api/sales") { exchange ->
            if ("cookie" in exchange.requestURI.rawQuery.orEmpty()) release.await(10, TimeUnit.SECONDS)
            BackendStub.respond(exchange)
        }
        try {
            searchFor("cookie")
            // The first search is not awaited, and the second search's result must appear while
            // the first answer is still held.
            search("cc33dd44", listOf("Receipt #cc33dd44"))
            release.countDown()
            // After the held answer is released, the list must not change for 3 seconds. waitUntil
            // has to time out, so a failed runCatching is the passing outcome.
            assertTrue(runCatching { rule.waitUntil(3_000) { receipts() != listOf("Receipt #cc33dd44") } }.isFailure)
        } finally {
            // Runs in finally, so the override is dropped even when an assertion fails.
            Backend.server.removeContext("/api/sales")
        }
    }

    @Test
    fun previewShowsSaleAndPrintsDuplicate() {
        val printer = pairPrinter()
        startApp(ADMIN)
        openHistory()
        rule.onNodeWithText("Receipt #aa11bb22").performClick()
        rule.waitForText("Print Preview")
        // The stored sale has 2 Cola making "$3.0" and 1 Cookie making "$0.8", for a total of
        // "$3.8".
        listOf("12 Main Street, Springfield", "2 x Cola", "$3.0", "1 x Cookie", "$0.8", "$3.8").forEach {
            rule.onNodeWithText(it).assertIsDisplayed()
        }

        rule.onNodeWithText("Print").performClick()
        rule.waitForToast("Printed successfully ✓")
        val receipt = printer.printed()
        // A reprint from history is marked "Duplicate Receipt" and carries the original receipt
        // number and total.
        listOf("Duplicate Receipt", "Receipt #aa11bb22", "Cola", "Cookie", "TOTAL: $3.8").forEach {
            assertTrue("$it missing from:\n$receipt", receipt.contains(it))
        }

        rule.onNodeWithText("Close").performClick()
        rule.onAllNodesWithText("Print Preview").assertCountEquals(0)
    }
}
