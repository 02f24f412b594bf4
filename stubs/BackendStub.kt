// Stand-in for the shop's REST backend, which can't be had here; it is not part of the app. A small
// working server on the JDK's HTTP server and Gson, its data in memory, seeded from stubs/seed.json.
package stubs

import com.garnevio.app.data.models.BranchData
import com.garnevio.app.data.models.Category
import com.garnevio.app.data.models.CategoryRequest
import com.garnevio.app.data.models.CheckoutRequest
import com.garnevio.app.data.models.LoginRequest
import com.garnevio.app.data.models.LoginResponse
import com.garnevio.app.data.models.Product
import com.garnevio.app.data.models.ProductRequest
import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.data.models.SaleHistoryResponse
import com.garnevio.app.data.models.SaleItemDetail
import com.garnevio.app.data.models.SaleItemRequest
import com.garnevio.app.data.models.SaleResponse
import com.garnevio.app.data.models.UserData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

object BackendStub {
    private class Account(
        val id: String, val name: String, val email: String, val password: String,
        val role: String, val branchId: String?, val permissions: List<String>
    )
    private class SeedSale(val id: String, val createdAt: String, val branchId: String, val items: List<SaleItemRequest>)
    private class Seed(
        val branches: List<BranchData>, val users: List<Account>, val categories: List<Category>,
        val products: List<Product>, val sales: List<SeedSale>
    )
    private class Reply(val status: Int, val body: Any)

    private val gson = Gson()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    private lateinit var seed: Seed
    private val categories = mutableListOf<Category>()
    private val products = mutableListOf<Product>()
    private val sales = mutableListOf<SaleHistoryItem>()
    private val sessions = mutableMapOf<String, String>() // token -> account id

    /** Loads the seed data afresh and ends every session. */
    @Synchronized
    fun reset() {
        seed = gson.fromJson(File("stubs/seed.json").readText(), Seed::class.java)
        categories.apply { clear(); addAll(seed.categories) }
        products.apply { clear(); addAll(seed.products) }
        sales.clear()
        sessions.clear()
        seed.sales.forEach { createSale(CheckoutRequest(it.branchId, it.items, 0.0, ""), it.id, it.createdAt) }
    }

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/") { exchange -> respond(exchange) }
        executor = Executors.newCachedThreadPool() // requests are answered side by side, as a real server does
        start()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        reset()
        val server = start(args.firstOrNull()?.toInt() ?: 8080)
        println("Backend stand-in on http://127.0.0.1:${server.address.port}/api/")
    }

    internal fun respond(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.bufferedReader().readText()
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2)
                key to URLDecoder.decode(value, "UTF-8")
            }
            route(
                exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api/"),
                query, exchange.requestHeaders.getFirst("Authorization"), body
            )
        } catch (e: Exception) {
            error(400, "Bad request: ${e.message}")
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(status: Int, message: String) = Reply(status, mapOf("error" to message))

    @Synchronized
    private fun route(call: String, query: Map<String, String>, auth: String?, body: String): Reply {
        if (call == "POST auth/login") return login(gson.fromJson(body, LoginRequest::class.java))
        if (auth?.startsWith("Bearer ") != true || auth.removePrefix("Bearer ") !in sessions) {
            return error(401, "Session expired. Please log in again.")
        }
        return when (call) {
            "GET products" -> Reply(200, products)
            "GET categories" -> Reply(200, categories)
            "POST categories" -> createCategory(gson.fromJson(body, CategoryRequest::class.java))
            "POST products" -> createProduct(gson.fromJson(body, JsonObject::class.java))
            "POST sales" -> createSale(gson.fromJson(body, CheckoutRequest::class.java), UUID.randomUUID().toString(),
                LocalDateTime.now(ZoneOffset.UTC).format(stamp))
            "GET sales" -> salesHistory(query["startDate"], query["endDate"], query["search"])
            else -> error(404, "No such endpoint: $call")
        }
    }

    private fun login(request: LoginRequest): Reply {
        val account = seed.users.find { it.email.equals(request.email, ignoreCase = true) && it.password == request.password }
            ?: return error(401, "Invalid email or password")
        val active = sessions.filterValues { it == account.id }.keys
        if (active.isNotEmpty() && request.force != true) {
            return Reply(409, LoginResponse(null, "This account is already logged in on another device.", "SESSION_ACTIVE", null))
        }
        // A forced login ends the other session.
        active.forEach { sessions.remove(it) }
        val token = UUID.randomUUID().toString()
        sessions[token] = account.id
        val branch = seed.branches.find { it.id == account.branchId }
        val user = UserData(account.id, account.name, account.email, account.role, branch?.id, branch?.name, account.permissions)
        return Reply(200, LoginResponse(token, null, null, user))
    }

    private fun createCategory(request: CategoryRequest): Reply {
        if (request.name.isNullOrBlank()) return error(400, "Category name is required")
        val category = Category(UUID.randomUUID().toString(), request.name.trim(), request.description)
        categories.add(category)
        return Reply(201, category)
    }

    private fun createProduct(json: JsonObject): Reply {
        val request = gson.fromJson(json, ProductRequest::class.java)
        if (request.name.isNullOrBlank()) return error(400, "Product name is required")
        // Gson fills a missing price with 0.0, so its absence is read from the JSON itself.
        if (json.get("price")?.isJsonNull != false) return error(400, "Price is required")
        val category = request.categoryId?.let { id -> categories.find { it.id == id } ?: return error(400, "Unknown category") }
        val product = Product(UUID.randomUUID().toString(), request.name.trim(), request.price, 0, category?.id, category)
        products.add(product)
        return Reply(201, product)
    }

    private fun createSale(request: CheckoutRequest, id: String, createdAt: String): Reply {
        val branch = seed.branches.find { it.id == request.branchId } ?: return error(400, "Unknown branch")
        if (request.items.isNullOrEmpty()) return error(400, "A sale needs at least one item")
        val lines = request.items.map { item ->
            val product = products.find { it.id == item.productId } ?: return error(400, "Unknown product ${item.productId}")
            SaleItemDetail(UUID.randomUUID().toString(), item.quantity, item.unitPrice * item.quantity, product)
        }
        lines.forEach { line ->
            val index = products.indexOfFirst { it.id == line.product.id }
            products[index] = products[index].copy(stock = (products[index].stock ?: 0) - line.quantity)
        }
        val total = lines.sumOf { it.subtotal } - request.discount
        sales.add(SaleHistoryItem(id, total, createdAt, lines, branch))
        return Reply(201, SaleResponse(id, total, branch))
    }

    /** Dates are yyyy-MM-dd and inclusive; search matches the sale id or a product name. */
    private fun salesHistory(startDate: String?, endDate: String?, search: String?): Reply {
        val found = sales.filter { sale ->
            val day = sale.createdAt.take(10)
            (startDate == null || day >= startDate) && (endDate == null || day <= endDate) &&
                (search == null || sale.id.contains(search, ignoreCase = true) ||
                    sale.items.any { it.product.name?.contains(search, ignoreCase = true) == true })
        }.sortedByDescending { it.createdAt }
        return Reply(200, SaleHistoryResponse(found, found.size, found.sumOf { it.netAmount }))
    }
}
