/*
 * Collects a new product's fields and validates the name and price on Save. It then builds a
 * ProductRequest for the view model's addProduct, whose (ok, message) callback either shows a
 * toast and pops the screen or puts the message under the form. Field text lives in local state
 * until Save. The category chips come from the view model's categories list, with None meaning no
 * category.
 */
package com.garnevio.app.ui.dashboard

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.garnevio.app.data.models.ProductRequest
import com.garnevio.app.ui.theme.NexusError
import com.garnevio.app.ui.theme.PrimaryButton

/**
 * A blank optional field is sent as null, a blank cost as ProductRequest's default and a blank unit
 * as "pcs".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddProductScreen(token: String, viewModel: POSViewModel, navController: NavController) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var barcode by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("pcs") }
    var categoryId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // A local composable so every text field shares one look. The number flag only switches the
    // keyboard to decimal and does not block other characters, so the values are still parsed on
    // Save.
    @Composable
    fun field(label: String, value: String, number: Boolean = false, onChange: (String) -> Unit) = OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth()
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("New product", style = MaterialTheme.typography.titleLarge)
        field("Product name", name) { name = it }
        field("Barcode (optional)", barcode) { barcode = it }
        field("Description (optional)", description) { description = it }
        field("Price", price, number = true) { price = it }
        field("Cost (optional)", cost, number = true) { cost = it }
        field("Unit", unit) { unit = it }
        Text("Category", style = MaterialTheme.typography.labelLarge)
        // The chip for a null categoryId is None; with no categories loaded it is the only choice.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = categoryId == null, onClick = { categoryId = null }, label = { Text("None") })
            viewModel.categories.forEach { category ->
                FilterChip(
                    selected = categoryId == category.id,
                    onClick = { categoryId = category.id },
                    label = { Text(category.name) }
                )
            }
        }
        error?.let { Text(it, color = NexusError) }
        PrimaryButton("Save product", loading = viewModel.isAddingProduct) {
            // Example: " 12.50 " trims and parses to 12.5, while "12,50" or "abc" give null and
            // the price error below.
            val priceValue = price.trim().toDoubleOrNull()
            // The name check comes first, so when both fields are wrong only the name message
            // shows.
            error = when {
                name.isBlank() -> "Product name is required"
                priceValue == null -> "Enter a valid price"
                else -> null
            }
            // The priceValue test lets the compiler treat it as non-null below; error is a
            // delegated state property, so checking it gives no smart cast.
            if (error != null || priceValue == null) return@PrimaryButton
            // A cost that is blank or does not parse, such as "abc", becomes 0.0 with no error
            // shown. A blank unit becomes "pcs", the same text the field starts with.
            val request = ProductRequest(
                name = name.trim(),
                barcode = barcode.ifBlank { null },
                description = description.ifBlank { null },
                price = priceValue,
                cost = cost.trim().toDoubleOrNull() ?: 0.0,
                unit = unit.ifBlank { "pcs" },
                categoryId = categoryId
            )
            // The form keeps its values on failure, so the user can correct them and save again.
            viewModel.addProduct(token, request) { ok, message ->
                if (ok) {
                    Toast.makeText(context, "Product added", Toast.LENGTH_SHORT).show()
                    navController.popBackStack()
                } else {
                    error = message ?: "Failed to create product"
                }
            }
        }
    }
}
