package net.dravilia.solarman.core.device

/**
 * Identity block published by a device. Decoded from the registers read via
 * [Device.identityGroups] by [Device.decodeIdentity].
 *
 * Fields are nullable because individual variants differ on which subset of
 * the block they actually populate.
 */
data class DeviceIdentity(
    val brand: String? = null,
    val model: String? = null,
    val firmwareVersion: String? = null,
    val serialNumber: String? = null,
    val modulesInSeries: Int? = null,
    /** Per-module cell count. */
    val cellsInSeries: Int? = null,
)
