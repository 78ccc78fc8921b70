/*
 * Describes a coloured line between two anchors, flagged active or not.
 */
package net.dravilia.solarman.ui.flow

import androidx.compose.ui.graphics.Color

data class Leg(
    val src: Anchor,
    val dst: Anchor,
    val active: Boolean,
    val color: Color,
)
