/*
 * Abstracts the network status as a Flow of four states.
 */
package com.garnevio.app.utils

import kotlinx.coroutines.flow.Flow

interface ConnectivityObserver {
    fun observe(): Flow<Status>

    enum class Status {
        Available, Unavailable, Losing, Lost
    }
}
