/*
 * Checks each branch of toUserFriendlyMessage. Host and connection failures share one sentence,
 * and SocketTimeoutException gets the timeout sentence because it extends InterruptedIOException.
 * Any other exception keeps its own message, or gets the fallback sentence when its message is
 * null.
 */
package com.garnevio.app

import com.garnevio.app.utils.toUserFriendlyMessage
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorMessagesTest {
    @Test
    fun networkFailuresReadAsSentencesAndOthersKeepTheirMessage() {
        val unreachable = "Cannot reach the server. Check your internet connection."
        assertEquals(unreachable, UnknownHostException("api").toUserFriendlyMessage())
        assertEquals(unreachable, ConnectException("refused").toUserFriendlyMessage())
        assertEquals("The server took too long to answer. Please try again.", SocketTimeoutException("read").toUserFriendlyMessage())
        assertEquals("Bad JSON", IllegalStateException("Bad JSON").toUserFriendlyMessage())
        assertEquals("Something went wrong. Please try again.", IllegalStateException().toUserFriendlyMessage())
    }
}
