/*
 * Shows sale history from the view model. Two buttons open a date picker for the start or end
 * filter, a text field edits the search filter, and the list shows salesHistory as cards. The
 * filters live in the view model and this screen only writes them. The only direct call to
 * fetchHistory here runs on entry. Tapping a card sets previewHistorySale, which opens a receipt
 * dialog with a Print action.
 */
package com.garnevio.app.ui.dashboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.ui.theme.NexusOnSurfaceVariant
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

// The date picker works in UTC days, so its dates are read and written in UTC as yyyy-MM-dd, the
// form the backend filters on.
private fun dayFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Past sales filtered by a date range and a text; a tapped sale opens a receipt preview that can
 * be printed again as a duplicate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(viewModel: POSViewModel, token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the sale shown in the preview dialog, null when it is closed; it is passed to the
    // cards so a tap can fill it.
    val previewHistorySale = remember { mutableStateOf<SaleHistoryItem?>(null) }
    // true picks the start date, false the end date, null shows no picker.
    var pickingStart by remember { mutableStateOf<Boolean?>(null) }

    // The list loads once when the tab opens, with whatever filters the view model holds.
    LaunchedEffect(token) {
        // Runs on first composition and again whenever token changes, but not when the filters
        // change.
        viewModel.fetchHistory(token)
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            // Both date buttons only set pickingStart; the single dialog below reads it to know
            // which filter to edit.
            OutlinedButton(onClick = { pickingStart = true }, modifier = Modifier.weight(1f)) {
                StartDateLabel(viewModel)
            }
            OutlinedButton(onClick = { pickingStart = false }, modifier = Modifier.weight(1f)) {
                EndDateLabel(viewModel)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = viewModel.historySearchQuery,
                onValueChange = { viewModel.historySearchQuery = it },
                label = { Text("Receipt or product") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            HistoryFetchButton(viewModel, token)
        }
        // The empty message appears only when not loading, so an empty list is not reported while
        // a fetch is running.
        if (viewModel.isHistoryLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        } else if (viewModel.salesHistory.isEmpty()) {
            Text("No sales found", color = NexusOnSurfaceVariant, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Cards are keyed by sale id, so ids must be unique, because LazyColumn rejects
            // duplicate keys.
            items(viewModel.salesHistory.take(PageSizeProvider(1)), key = { it.id }) { sale ->
                AnimatedVisibility(visible = true) {
                    HistorySaleCard(sale, previewHistorySale)
                }
            }
        }
    }

    // The dialog block leaves composition when pickingStart returns to null. The picker state
    // below is therefore rebuilt each time the dialog opens, starting from the filter's current
    // value.
    pickingStart?.let { start ->
        val current = if (start) viewModel.historyStartDate else viewModel.historyEndDate
        // A stored filter is parsed back as UTC midnight of that day; with no filter the picker
        // starts at the current time.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = current?.let { dayFormat().parse(it)?.time } ?: System.currentTimeMillis()
        )
        // OK with no day selected stores null, which clears that filter. Either way the chosen day
        // is only stored in the view model; this dialog does not call fetchHistory.
        DatePickerDialog(
            onDismissRequest = { pickingStart = null },
            confirmButton = {
                TextButton(onClick = {
                    val picked = pickerState.selectedDateMillis?.let { dayFormat().format(it) }
                    if (start) viewModel.historyStartDate = picked else viewModel.historyEndDate = picked
                    pickingStart = null
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { pickingStart = null }) { Text("Cancel") }
            }
        ) {
            DatePicker(state = pickerState)
        }
    }

    previewHistorySale.value?.let { sale ->
        // The same date form as PrinterUtils prints on the duplicate.
        val dateStr = sale.createdAt.replace("T", " ").take(16)
        // Print leaves the dialog open and runs printSaleReceipt in the screen's coroutine scope,
        // which Compose cancels when this screen leaves composition.
        AlertDialog(
            onDismissRequest = { previewHistorySale.value = null },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    with(ReceiptColumnContent(sale, sale.id.takeLast(8), dateStr)) { invoke() }
                }
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { printSaleReceipt(context, sale) } }) { Text("Print") }
            },
            dismissButton = {
                TextButton(onClick = { previewHistorySale.value = null }) { Text("Close") }
            }
        )
    }
}
