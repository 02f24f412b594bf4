package com.garnevio.app.ui.theme

import androidx.compose.ui.graphics.Color

// The second spelling the dashboard files import; each names the same colour as in Color.kt. They
// live in their own file because their JVM getters would clash with Color.kt's.
val nexusPrimary = NexusPrimary
val nexusOnPrimary = NexusOnPrimary
val nexusSurface = NexusSurface
val nexusOnSurfaceVariant = NexusOnSurfaceVariant
val nexusTextSecondary = NexusOnSurfaceVariant
val nexusAccentGold = Color(0xFFF59E0B)
