/*
 * Chooses each flow colour once at construction from the dark flag, giving lighter tones for dark
 * mode.
 */
package net.dravilia.solarman.ui.flow

import androidx.compose.ui.graphics.Color

class FlowPalette(dark: Boolean) {
    val solar = Color(if (dark) 0xFFFFCA28 else 0xFFF9A825)
    val house = Color(if (dark) 0xFF64B5F6 else 0xFF1565C0)
    val gridImport = Color(if (dark) 0xFFEF9A9A else 0xFFC62828)
    /**
     * Grid export and battery discharge share the same green in both modes.
     */
    val gridExport = if (dark) Color(0xFF81C784) else Color(0xFF2E7D32)
    val batteryDischarge = if (dark) Color(0xFF81C784) else Color(0xFF2E7D32)
    val batteryCharge = Color(if (dark) 0xFF4DB6AC else 0xFF00796B)
    val inverter = Color(if (dark) 0xFF9575CD else 0xFF5E35B1)
    val idleLine = Color(if (dark) 0xFF3A3A3A else 0xFFD8D8D8)
}
