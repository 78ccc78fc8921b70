package net.dravilia.solarman.ui

import net.dravilia.solarman.core.manager.DeviceStatus

/**
 * One row in the dashboard — one configured device instance plus whatever state the manager
 * has last reported for it (or `Idle` if nothing has been reported yet).
 *
 * `packSocPercent` is the battery state of charge, or `null` when the device has not
 * reported one.
 */
data class DeviceRow(
    val id: String,
    val alias: String,
    val status: DeviceStatus,
    val lastError: String?,
    val packSocPercent: Double?,
)
