/*
 * Maps each DeviceStatus to a display colour and an optional status label.
 */
package net.dravilia.solarman.ui

import androidx.compose.ui.graphics.Color
import net.dravilia.solarman.core.manager.DeviceStatus

/**
 * No else branch, so adding a DeviceStatus value breaks compilation until handled here.
 */
fun statusColor(status: DeviceStatus): Color = when (status) {
    DeviceStatus.Ok -> Color(0xFF2E7D32)
    DeviceStatus.Connecting -> Color(0xFFEF6C00)
    DeviceStatus.Error -> Color(0xFFC62828)
    DeviceStatus.Idle -> Color(0xFF757575)
    DeviceStatus.Paused -> Color(0xFF546E7A)
}

// null when there is nothing to report.
fun statusLabel(status: DeviceStatus): String? = when (status) {
    // Only Connecting, Error and Paused get text.
    DeviceStatus.Ok -> null
    DeviceStatus.Connecting -> "Reading…"
    DeviceStatus.Error -> "Read error"
    DeviceStatus.Paused -> "Paused"
    DeviceStatus.Idle -> null
}
