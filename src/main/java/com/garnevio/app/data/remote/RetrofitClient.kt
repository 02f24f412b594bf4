/*
 * Holds the app's one ApiService, built on first use of instance with a Gson converter for JSON
 * bodies.
 */
package com.garnevio.app.data.remote

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The backend's address is a setting: the JVM system property garnevio.api.url, read once at
     * the first call, else the backend on this machine.
     */
    private val baseUrl = System.getProperty("garnevio.api.url", "http://localhost:8080/api/")

    val instance: ApiService by lazy {
        // Retrofit requires the base URL to end with a slash, so a configured address without one
        // fails here.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
