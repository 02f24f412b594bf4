/*
 * Describes a user with a role and optional branch fields; permissions default to an empty list.
 */
package com.garnevio.app.data.models

data class UserData(
    val id: String,
    val name: String,
    val email: String,
    val role: String,
    val branchId: String?,
    val branchName: String?,
    val permissions: List<String> = emptyList()
)
