/*
 * Bundles a text label, an accent colour and an on/off flag.
 */
package net.dravilia.solarman.ui

import androidx.compose.ui.graphics.Color

data class PowerFlowStyle(
    val label: String,
    val accent: Color,
    val active: Boolean,
)
