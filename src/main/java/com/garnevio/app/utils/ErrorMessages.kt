package com.garnevio.app.utils

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException

/**
 * A short sentence a cashier can act on; never null.
 */
fun Exception.toUserFriendlyMessage(): String = when (this) {
    is UnknownHostException, is ConnectException -> "Cannot reach the server. Check your internet connection."
    is InterruptedIOException -> "The server took too long to answer. Please try again."
    else -> message ?: "Something went wrong. Please try again."
}
