/*
 * Carries a token, error text, optional code and user; every field may be null.
 */
package com.garnevio.app.data.models

data class LoginResponse(
    val token: String?,
    val error: String?,
    val code: String? = null,
    val user: UserData?
)
