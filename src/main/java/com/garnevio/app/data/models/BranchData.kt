/*
 * Holds a branch's id and name; address and phone may be null.
 */
package com.garnevio.app.data.models

data class BranchData(
    val id: String,
    val name: String,
    val address: String?,
    val phone: String?
)
