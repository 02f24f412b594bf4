/*
 * Declares the app's fixed palette as top-level Compose colours. Screens use these colours
 * directly, and Theme.kt feeds them into the dark Material scheme.
 */
package com.garnevio.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app is dark: bars and cards sit on NexusSurface, so every text colour here is light enough
// to read on it, and NexusOnPrimary (white) reads on both NexusPrimary and NexusSurface.
val NexusPrimary = Color(0xFF2F6FEF)
val NexusPrimaryDark = Color(0xFF93B4FF)
val NexusSecondary = Color(0xFF5EEAD4)
val NexusWarning = Color(0xFFFBBF24)
val NexusError = Color(0xFFDC2626)
val NexusOnPrimary = Color.White
val NexusSurface = Color(0xFF1E293B)
val NexusOnBackground = Color(0xFFF1F5F9)
val NexusOnSurfaceVariant = Color(0xFF94A3B8)
/**
 * This is an alias, not a separate colour: both names give the same value.
 */
val NexusTextSecondary = NexusOnSurfaceVariant
val NexusAccentGold = Color(0xFFF59E0B)
