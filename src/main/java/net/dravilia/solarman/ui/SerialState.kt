/*
 * Carries a message with separate warning and validity flags for display.
 */
package net.dravilia.solarman.ui

data class SerialState(
    val message: String,
    val warn: Boolean,
    val valid: Boolean,
)
