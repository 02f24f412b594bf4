/*
 * Declares the backend's endpoints for Retrofit: login, reading products, categories and sale
 * history, and creating sales, categories and products. Every method is a suspend call that
 * returns Retrofit's Response. A non-2xx answer therefore comes back as a value carrying its code
 * and error body, not as an exception. Network failures still throw to the caller. Callers build
 * the Authorization value themselves and pass it on every call.
 */
package com.garnevio.app.data.remote

import com.garnevio.app.data.models.Category
import com.garnevio.app.data.models.CategoryRequest
import com.garnevio.app.data.models.CheckoutRequest
import com.garnevio.app.data.models.LoginRequest
import com.garnevio.app.data.models.LoginResponse
import com.garnevio.app.data.models.Product
import com.garnevio.app.data.models.ProductRequest
import com.garnevio.app.data.models.SaleHistoryResponse
import com.garnevio.app.data.models.SaleResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The shop's REST backend. Every call but login takes the "Bearer <token>" Authorization header.
 */
interface ApiService {
    /**
     * LoginScreen also parses this call's error body as a LoginResponse, so a refusal is read with
     * the same fields as a success.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("products")
    suspend fun getProducts(@Header("Authorization") auth: String): Response<List<Product>>

    @GET("categories")
    suspend fun getCategories(@Header("Authorization") auth: String): Response<List<Category>>

    // A null filter is left out of the query, so the backend does not filter on it.
    @GET("sales")
    suspend fun getSales(
        @Header("Authorization") auth: String,
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?,
        @Query("search") search: String?
    ): Response<SaleHistoryResponse>

    @POST("sales")
    suspend fun createSale(@Header("Authorization") auth: String, @Body request: CheckoutRequest): Response<SaleResponse>

    @POST("categories")
    suspend fun createCategory(@Header("Authorization") auth: String, @Body request: CategoryRequest): Response<Category>

    @POST("products")
    suspend fun createProduct(@Header("Authorization") auth: String, @Body request: ProductRequest): Response<Product>
}
