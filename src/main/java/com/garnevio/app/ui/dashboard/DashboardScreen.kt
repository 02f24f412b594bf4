/*
 * Builds the main signed-in screen: a scaffold with a top bar, a bottom navigation bar of three
 * tabs, and a NavHost that switches between the POS, History and Products screens and two add
 * screens. One POSViewModel is created here and passed to every screen, so the cart and the data
 * loaded by fetchData are shared across tabs. Local state flags decide which overlays are shown:
 * the cart sheet, the receipt dialog after checkout, and the profile sheet. On first composition
 * it asks for the Bluetooth connect permission on Android 12 and later, and it fetches data
 * whenever a non-blank token arrives.
 */
package com.garnevio.app.ui.dashboard

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garnevio.app.data.models.SaleResponse
import com.garnevio.app.data.models.UserData
import com.garnevio.app.ui.theme.NexusAccentGold
import com.garnevio.app.ui.theme.NexusOnPrimary
import com.garnevio.app.ui.theme.NexusPrimary
import com.garnevio.app.ui.theme.NexusSurface
import com.garnevio.app.ui.theme.NexusTextSecondary
import kotlinx.coroutines.launch

/**
 * 画面全体の土台（枠組み）を作ります。
 * タブ（下の「POS」や「Products」）の切り替えや、各画面への移動をここが管理します。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(token: String, user: UserData?, onLogout: () -> Unit = {}) {
    // One controller drives the NavHost below, the navigation bar, the floating action buttons and
    // the add screens, which receive it so they can navigate back themselves.
    val navController = rememberNavController()
    // This is called outside the NavHost, so it is not scoped to a back stack entry. Every
    // destination is handed this same instance explicitly, which lets a cart built on POS survive
    // switching to History and back.
    val posViewModel: POSViewModel = viewModel()
    // selectedTab changes when a navigation bar item is clicked, and follows the shown tab after
    // back. It must stay within 0..2 for tabItems[selectedTab].
    var selectedTab by remember { mutableIntStateOf(0) }
    // This state lives outside the if (showCartSheet) below, so the cart sheet keeps its state
    // between openings. skipPartiallyExpanded = false allows the half-expanded position.
    val cartSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // While true, the cart ModalBottomSheet is in composition. The summary bar sets it, and
    // dismissing or checking out clears it.
    var showCartSheet by remember { mutableStateOf(false) }
    // Same pattern as showCartSheet for the profile sheet. ProfileSheet gets a setter so it can
    // close the sheet itself.
    var showProfileSheet by remember { mutableStateOf(false) }
    // A non-null value makes the receipt dialog appear. Dismissing the dialog resets it to null
    // and empties printCartItemsSnapshot, so the two are always set and cleared together.
    var lastSaleResponse by remember { mutableStateOf<SaleResponse?>(null) }
    // Holds a separate copy of the cart list, taken when checkout reports success, so the receipt
    // and printing use the items as they were at that moment and not the view model's live list.
    var printCartItemsSnapshot by remember { mutableStateOf<List<CartItem>>(emptyList()) }

    // This one context is used for the toasts, the permission check, printing and the profile
    // sheet.
    val context = LocalContext.current

    // Bluetooth permission for printing
    val bluetoothPermissionState = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (!granted) {
                // A denial only shows this toast. Nothing here retries the request or blocks the
                // print button.
                Toast.makeText(context, "Bluetooth permission is required for printing", Toast.LENGTH_LONG).show()
            }
        }
    )

    // Request BLUETOOTH_CONNECT permission on first load (Android 12+)
    LaunchedEffect(Unit) {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). On older versions
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The launcher is started only when the permission is not yet granted. Because the
            // effect is keyed on Unit, this check runs once each time the screen enters
            // composition, not on every recomposition.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                bluetoothPermissionState.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
    }

    // These titles are also the NavHost route names. navigate(title) in the navigation bar and
    // indexOf(currentRoute) below both depend on the two matching exactly, and the icons list must
    // stay in the same order and length.
    val tabItems = listOf("POS", "History", "Products")
    val icons = listOf(Icons.Default.ShoppingCart, Icons.Default.History, Icons.Default.Inventory)
    // The add screens are not tabs, so the Products tab stays selected on them.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // Keeps the highlighted tab in step with back navigation. For example, route "History" gives
    // index 1, so selectedTab becomes 1. "AddProduct" gives -1, so selectedTab keeps its value of
    // 2.
    LaunchedEffect(currentRoute) { tabItems.indexOf(currentRoute).let { if (it >= 0) selectedTab = it } }

    // A null user, or missing fields, becomes an empty string, so PosScreen and CartSheet always
    // receive a non-null role and branch id.
    val safeUserRole = user?.role ?: ""
    val safeBranchId = user?.branchId ?: ""

    // Keyed on token, so a new token triggers a fresh fetch. A blank token skips the fetch
    // entirely.
    LaunchedEffect(token) {
        if (token.isNotBlank()) {
            posViewModel.fetchData(token)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = tabItems[selectedTab],
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                },
                actions = {
                    // Cart icon with badge (selectedTab == 0 の時のみ)
                    if (selectedTab == 0 && posViewModel.cartItems.isNotEmpty()) {
                        // Shown only on the POS tab with a non-empty cart. The number is the count
                        // of entries in cartItems, so one entry with several units still counts as
                        // 1.
                        BadgedBox(
                            badge = {
                                Badge(
                                    containerColor = NexusAccentGold,
                                    contentColor = Color.Black
                                ) {
                                    Text("${posViewModel.cartItems.size}")
                                }
                            },
                            modifier = Modifier
                                .padding(horizontal = 8.dp)
                        ) {
                            Icon(
                                Icons.Default.ShoppingCart,
                                contentDescription = "Cart",
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                    IconButton(onClick = { posViewModel.fetchData(token) }) {
                        // Calls the same fetchData as the token effect, but on demand and without
                        // the blank-token check.
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                    // Profile icon
                    IconButton(
                        onClick = { showProfileSheet = true },
                        modifier = Modifier
                            .padding(end = 8.dp)
                    ) {
                        // Opens the profile sheet by setting the flag. The sheet content is
                        // composed further below, inside the scaffold body.
                        Icon(
                            Icons.Default.Person,
                            contentDescription = "Profile",
                            modifier = Modifier.size(36.dp)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = NexusSurface)
            )
        },
        bottomBar = {
            Column {
                // Floating cart summary bar (above bottom nav) - selectedTab == 0 の時のみ表示
                if (posViewModel.cartItems.isNotEmpty() && selectedTab == 0) {
                    // The whole bar is clickable and opens the cart sheet. It uses the same
                    // POS-tab and non-empty-cart condition as the top bar badge, so both appear
                    // and disappear together.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showCartSheet = true },
                        color = NexusPrimary,
                        contentColor = NexusOnPrimary
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(
                                    text = "Cart (${posViewModel.cartItems.size} items)",
                                    style = MaterialTheme.typography.labelMedium
                                )
                                Text(
                                    text = "Total: ₱ ${"%.2f".format(posViewModel.cartTotal)}",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Text("View Cart >>", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                NavigationBar(containerColor = NexusSurface) {
                    // selectedTab is set at once on click, so the title and highlight update
                    // before navigation finishes. The LaunchedEffect on currentRoute then confirms
                    // the same index.
                    tabItems.forEachIndexed { index, title ->
                        NavigationBarItem(
                            icon = { Icon(icons[index], contentDescription = title) },
                            label = { Text(title, style = MaterialTheme.typography.labelSmall) },
                            selected = selectedTab == index,
                            onClick = {
                                selectedTab = index
                                navController.navigate(title) {
                                    // Popping to the start destination with saveState keeps the
                                    // back stack at one tab deep. Back from History therefore
                                    // returns to POS, and each tab's screen state is saved when it
                                    // is left.
                                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                                    // A second tap on the current tab does not push a duplicate
                                    // copy of it.
                                    launchSingleTop = true
                                    // Brings back the state saved by popUpTo when a tab is
                                    // revisited, for example the scroll position in Products.
                                    restoreState = true
                                }
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = NexusOnPrimary,
                                selectedTextColor = NexusOnPrimary,
                                indicatorColor = NexusPrimary,
                                unselectedIconColor = NexusTextSecondary,
                                unselectedTextColor = NexusTextSecondary
                            )
                        )
                    }
                }
            }
        }
        ,
        floatingActionButton = {
            val hasPermission = user?.permissions?.contains("products:manage") == true || user?.role == "ADMIN" || user?.role == "FREE"
            val hasCategoryPermission = user?.permissions?.contains("categories:manage") == true || user?.role == "ADMIN" || user?.role == "FREE"
            if (hasPermission || hasCategoryPermission) {
                // The menu needs the Products tab plus either right: a listed permission or role
                // ADMIN or FREE. A null user gives false for both, so no button is shown.
                if (selectedTab == 2) { // Products tab is selected
                    // Remembered inside the tab check, so the menu state is dropped when Products
                    // is left and starts closed on return.
                    var showFabMenu by remember { mutableStateOf(false) }
                    Column(horizontalAlignment = Alignment.End) {
                        if (showFabMenu) {
                            // The mini buttons are gated separately, so a user with only
                            // categories:manage sees just Add Category.
                            if (hasCategoryPermission) {
                                // Closes the menu before navigating, so it is not still open when
                                // the user comes back. Products stays highlighted on the add
                                // screens because their routes are not in tabItems.
                                SmallFloatingActionButton(
                                    onClick = { showFabMenu = false; navController.navigate("AddCategory") },
                                    modifier = Modifier.padding(bottom = 8.dp),
                                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                                ) {
                                    Icon(Icons.Default.Category, contentDescription = "Add Category")
                                }
                            }
                            if (hasPermission) {
                                SmallFloatingActionButton(
                                    onClick = { showFabMenu = false; navController.navigate("AddProduct") },
                                    modifier = Modifier.padding(bottom = 16.dp),
                                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                                ) {
                                    Icon(Icons.Default.Inventory, contentDescription = "Add Product")
                                }
                            }
                        }
                        // The main button only toggles the menu and never navigates itself.
                        FloatingActionButton(
                            onClick = { showFabMenu = !showFabMenu },
                            containerColor = NexusPrimary,
                            contentColor = NexusOnPrimary
                        ) {
                            // The icon shows the menu state: Add while closed, Close while open.
                            Icon(if (showFabMenu) Icons.Default.Close else Icons.Default.Add, contentDescription = "Add")
                        }
                    }
                }
            }
        }
    ) { padding ->
        // サブ画面の呼び出し（NavHost）
        NavHost(navController = navController, startDestination = "POS", modifier = Modifier.padding(padding)) {
            // The role is passed to PosScreen and the branch id to CartSheet; the token goes to
            // History, the add screens and the cart sheet.
            composable("POS") { PosScreen(viewModel = posViewModel, userRole = safeUserRole) }
            composable("History") { HistoryScreen(viewModel = posViewModel, token = token) }
            composable("Products") {
                ProductsScreen(
                    viewModel = posViewModel
                )
            }
            // The add screens are routes in the same graph, so the back stack keeps Products under
            // them and popping returns to that tab.
            composable("AddCategory") { AddCategoryScreen(token = token, viewModel = posViewModel, navController = navController) }
            composable("AddProduct") { AddProductScreen(token = token, viewModel = posViewModel, navController = navController) }
        }

        // Cart Bottom Sheet
        val scope = rememberCoroutineScope()
        // The sheet is composed only while the flag is true. cartSheetState is created outside
        // this block, so it persists across openings.
        if (showCartSheet) {
            ModalBottomSheet(
                onDismissRequest = { showCartSheet = false },
                sheetState = cartSheetState,
                containerColor = NexusSurface
            ) {
                // On successful checkout the callback closes the sheet and stores the response.
                // That makes lastSaleResponse non-null, which shows the receipt dialog with the
                // snapshot taken here.
                CartSheet(
                    viewModel = posViewModel,
                    token = token,
                    branchId = safeBranchId,
                    onCheckout = { saleResponse ->
                        showCartSheet = false
                        lastSaleResponse = saleResponse
                        // Save cart items snapshot for printing
                        printCartItemsSnapshot = posViewModel.cartItems.toList()
                    }
                )
            }
        }

        // Receipt Dialog with Print button
        lastSaleResponse?.let { response ->
            ReceiptDialog(
                saleResponse = response,
                cartItems = printCartItemsSnapshot,
                onDismiss = {
                    lastSaleResponse = null
                    printCartItemsSnapshot = emptyList()
                },
                onPrint = {
                    Toast.makeText(context, "Sending to printer...", Toast.LENGTH_SHORT).show()
                    scope.launch {
                        // This reads lastSaleResponse and printCartItemsSnapshot at the moment the
                        // coroutine runs, not the response captured above. While the dialog is
                        // open, both hold the same values.
                        printReceipt(
                            context = context,
                            saleResponse = lastSaleResponse,
                            cartItemsSnapshot = printCartItemsSnapshot
                        )
                    }
                }
            )
        }

        // Profile Bottom Sheet
        if (showProfileSheet) {
            // Created inside the if, so each opening starts from a new state.
            // skipPartiallyExpanded = true makes the profile sheet open fully at once, with no
            // half position.
            val profileSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { showProfileSheet = false },
                sheetState = profileSheetState,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                containerColor = NexusSurface
            ) {
                // onLogout is passed straight through, so logging out is handled by whoever called
                // DashboardScreen.
                ProfileSheet(
                    user = user,
                    onLogout = onLogout,
                    context = context,
                    onShowProfileSheetChange = { showProfileSheet = it }
                )
            }
        }
    }
}
