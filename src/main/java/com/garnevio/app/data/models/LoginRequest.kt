/*
 * Holds email and password plus a nullable force flag that defaults to false.
 */
package com.garnevio.app.data.models

data class LoginRequest(
    val email: String,
    val password: String,
    val force: Boolean? = false
)
