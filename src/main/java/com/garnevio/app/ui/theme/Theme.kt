/*
 * Wraps the app's content in MaterialTheme with a single dark colour scheme built from the
 * Color.kt palette, so Material components pick up these colours by default.
 */
package com.garnevio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Material 3 dialogs draw on surfaceContainerHigh, so mapping that role to NexusSurface gives them
 * the same background as the cards.
 */
private val NexusColorScheme = darkColorScheme(
    primary = NexusPrimary,
    onPrimary = NexusOnPrimary,
    secondary = NexusSecondary,
    error = NexusError,
    onError = NexusOnPrimary,
    background = Color(0xFF0F172A),
    onBackground = NexusOnBackground,
    surface = NexusSurface,
    onSurface = NexusOnBackground,
    onSurfaceVariant = NexusOnSurfaceVariant,
    surfaceContainerHigh = NexusSurface
)

@Composable
fun GarneVioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = NexusColorScheme, content = content)
}
