/*
 * Keeps the point-of-sale dashboard's state in Compose-observable fields and changes it through
 * RetrofitClient calls launched in viewModelScope. fetchData loads products and categories
 * together, and fetchHistory loads sales filtered by the history fields. The cart methods edit
 * cartItems locally, matching entries by product id; checkout turns the cart into a sale request
 * and empties it on success. addCategory and addProduct create a record and then call fetchData to
 * refresh the lists. Callers pass the raw token and each request prefixes it with "Bearer ".
 */
package com.garnevio.app.ui.dashboard

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnevio.app.data.models.Category
import com.garnevio.app.data.models.CategoryRequest
import com.garnevio.app.data.models.CheckoutRequest
import com.garnevio.app.data.models.Product
import com.garnevio.app.data.models.ProductRequest
import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.data.models.SaleItemRequest
import com.garnevio.app.data.remote.RetrofitClient
import com.garnevio.app.utils.toUserFriendlyMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class POSViewModel : ViewModel() {
    var products by mutableStateOf<List<Product>>(emptyList())
        private set
    var categories by mutableStateOf<List<Category>>(emptyList())
        private set
    /**
     * addToCart and decreaseQuantity keep at most one entry per product id, with a quantity of at
     * least 1.
     */
    var cartItems = mutableStateListOf<CartItem>()
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isCheckoutLoading by mutableStateOf(false)
        private set
    var isAddingProduct by mutableStateOf(false)
        private set
    var isAddingCategory by mutableStateOf(false)
        private set
    var selectedCategoryId by mutableStateOf<String?>(null)
    
    // History
    var salesHistory by mutableStateOf<List<SaleHistoryItem>>(emptyList())
        private set
    var isHistoryLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
        
    /**
     * These three filters are read only when fetchHistory is called, so changing them does not
     * refetch by itself.
     */
    var historySearchQuery by mutableStateOf("")
    var historyStartDate by mutableStateOf<String?>(null)
    var historyEndDate by mutableStateOf<String?>(null)
    
    var posSearchQuery by mutableStateOf("")

    /**
     * Derived from the cart on each read; a null price counts as 0.0, as checkout sends it.
     */
    val cartTotal: Double
        get() = cartItems.sumOf { (it.product.price ?: 0.0) * it.quantity }
    
    fun fetchData(token: String) {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val auth = "Bearer $token"
                
                // Both requests run in parallel; if either throws, coroutineScope cancels the
                // other and rethrows to the catch below, so neither list is updated.
                coroutineScope {
                    val pDeferred = async { RetrofitClient.instance.getProducts(auth) }
                    val cDeferred = async { RetrofitClient.instance.getCategories(auth) }
                    
                    val pResponse = pDeferred.await()
                    val cResponse = cDeferred.await()
                    
                    if (pResponse.isSuccessful) {
                        products = pResponse.body() ?: emptyList()
                    } else {
                        errorMessage = "Failed to load products: ${pResponse.errorBody()?.string()}"
                        Log.e("POSViewModel", errorMessage!!)
                    }
                    
                    // A failed category response keeps the previous categories and sets no error
                    // message.
                    if (cResponse.isSuccessful) {
                        categories = cResponse.body() ?: emptyList()
                    }
                }
            } catch (e: Exception) {
                errorMessage = e.toUserFriendlyMessage()
                Log.e("POSViewModel", "Error fetching data", e)
            } finally {
                isLoading = false
            }
        }
    }

    /** Counts history requests; only the latest one may set the history, error and loading flag. */
    private var historyRequest = 0

    fun fetchHistory(token: String) {
        // The counter is bumped on the caller's thread before launching, so each launch captures
        // its call order. Example: call A gets 1 and call B gets 2; if A's response arrives after
        // B's, historyRequest is 2, so A's result is dropped.
        val request = ++historyRequest
        viewModelScope.launch {
            // Every call sets the flag, but only the latest call clears it in finally.
            isHistoryLoading = true
            try {
                val auth = "Bearer $token"
                val response = RetrofitClient.instance.getSales(
                    auth,
                    historyStartDate,
                    historyEndDate,
                    historySearchQuery.ifBlank { null }
                )
                // A non-successful response leaves salesHistory and errorMessage unchanged.
                if (response.isSuccessful && request == historyRequest) {
                    salesHistory = response.body()?.sales ?: emptyList()
                }
            } catch (e: Exception) {
                if (request == historyRequest) errorMessage = e.toUserFriendlyMessage()
            } finally {
                if (request == historyRequest) isHistoryLoading = false
            }
        }
    }
    
    fun addToCart(product: Product) {
        // Matching is by id rather than object equality, so a re-fetched Product with the same id
        // increments the existing line.
        val existingIndex = cartItems.indexOfFirst { it.product.id == product.id }
        if (existingIndex != -1) {
            val item = cartItems[existingIndex]
            // Replacing the element with a copy is a write the snapshot list records, which is
            // what triggers recomposition.
            cartItems[existingIndex] = item.copy(quantity = item.quantity + 1)
        } else {
            cartItems.add(CartItem(product, 1))
        }
    }

    fun decreaseQuantity(product: Product) {
        val existingIndex = cartItems.indexOfFirst { it.product.id == product.id }
        if (existingIndex != -1) {
            val item = cartItems[existingIndex]
            // A quantity of 1 removes the line instead of reaching 0. Example: 2 becomes 1, and
            // then 1 removes the entry.
            if (item.quantity > 1) {
                cartItems[existingIndex] = item.copy(quantity = item.quantity - 1)
            } else {
                cartItems.removeAt(existingIndex)
            }
        }
    }

    fun removeFromCart(product: Product) {
        // This drops the whole line whatever its quantity, unlike decreaseQuantity.
        cartItems.removeAll { it.product.id == product.id }
    }
    
    fun clearCart() {
        cartItems.clear()
    }

    fun checkout(token: String, branchId: String?, onComplete: (Boolean, Any?) -> Unit) {
        // This check runs before launching, so no loading flag is set, no request is sent, and the
        // callback runs synchronously.
        if (branchId.isNullOrBlank()) {
            onComplete(false, "Branch ID is missing. Please assigned a branch to your account.")
            return
        }
        
        viewModelScope.launch {
            isCheckoutLoading = true
            try {
                // The cart is read once when the coroutine starts. A null price is sent as 0.0,
                // matching cartTotal.
                val items = cartItems.map {
                    SaleItemRequest(
                        it.product.id,
                        it.quantity,
                        it.product.price ?: 0.0
                    )
                }
                val request = CheckoutRequest(
                    branchId,
                    items,
                    0.0,
                    "Android POS Sale"
                )
                
                val response = RetrofitClient.instance.createSale("Bearer $token", request)
                if (response.isSuccessful && response.body() != null) {
                    val saleResponse = response.body()!!
                    // Success passes the response body; every failure path passes a message string
                    // instead. The cart is cleared after the callback, so the caller can still
                    // snapshot the items sold for the receipt.
                    onComplete(true, saleResponse)
                    cartItems.clear()
                } else {
                    // The server's error body is passed to the callback if there is one, otherwise
                    // a fixed message. The cart is kept either way.
                    onComplete(false, response.errorBody()?.string() ?: "Sale failed")
                }
            } catch (e: Exception) {
                // A thrown exception also leaves the cart intact, so the sale can be retried.
                onComplete(false, e.toUserFriendlyMessage())
            } finally {
                isCheckoutLoading = false
            }
        }
    }

    fun addCategory(token: String, name: String, description: String?, onComplete: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            isAddingCategory = true
            try {
                val auth = "Bearer $token"
                val response = RetrofitClient.instance.createCategory(
                    auth, 
                    CategoryRequest(name, description)
                )
                if (response.isSuccessful) {
                    // fetchData launches its own coroutine and is not awaited, so onComplete runs
                    // before the refreshed lists arrive, and isLoading toggles on its own.
                    fetchData(token) // Refresh list
                    onComplete(true, null)
                } else {
                    val errorMsg = response.errorBody()?.string() ?: "Failed to create category"
                    onComplete(false, errorMsg)
                }
            } catch (e: Exception) {
                onComplete(false, e.toUserFriendlyMessage())
            } finally {
                isAddingCategory = false
            }
        }
    }

    fun addProduct(token: String, request: ProductRequest, onComplete: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            isAddingProduct = true
            try {
                val auth = "Bearer $token"
                val response = RetrofitClient.instance.createProduct(auth, request)
                if (response.isSuccessful) {
                    // As in addCategory, the refresh runs in the background after the callback, so
                    // the new product may not be in products yet when onComplete is called.
                    fetchData(token) // Refresh list
                    onComplete(true, null)
                } else {
                    val errorMsg = response.errorBody()?.string() ?: "Failed to create product"
                    onComplete(false, errorMsg)
                }
            } catch (e: Exception) {
                onComplete(false, e.toUserFriendlyMessage())
            } finally {
                isAddingProduct = false
            }
        }
    }
}
