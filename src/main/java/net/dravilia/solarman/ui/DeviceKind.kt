package net.dravilia.solarman.ui

import net.dravilia.solarman.core.devices.GOODWE_ET_TYPE_ID
import net.dravilia.solarman.core.devices.PYLONTECH_FORCE_H2_TYPE_ID

/**
 * Device kind choice in the add-device form; the chosen kind supplies the form's
 * defaults (port, unit id) and whether a logger is used.
 */
enum class DeviceKind(
    val typeId: String,
    val label: String,
    val defaultPort: String,
    val defaultUnitId: String,
    val usesLogger: Boolean,
) {
    /**
     * Only this kind uses a logger; both kinds default to port 8899, so unit id tells them apart.
     */
    Pylontech(PYLONTECH_FORCE_H2_TYPE_ID, "Pylontech Force H2", defaultPort = "8899", defaultUnitId = "1", usesLogger = true),
    Goodwe(GOODWE_ET_TYPE_ID, "Goodwe ET", defaultPort = "8899", defaultUnitId = "247", usesLogger = false),
}
