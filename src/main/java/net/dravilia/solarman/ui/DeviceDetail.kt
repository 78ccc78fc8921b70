package net.dravilia.solarman.ui

import net.dravilia.solarman.core.device.DeviceIdentity
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.device.Sensor
import net.dravilia.solarman.core.manager.DeviceStatus

/** One device's detail row: its configuration plus the live slice of its latest update. */
data class DeviceDetail(
    val id: String,
    val alias: String,
    val moduleCount: Int,
    val status: DeviceStatus,
    val lastSuccessAtMs: Long?,
    val lastError: String?,
    val sensors: List<Sensor>,
    /** Polled identity; null when not known. */
    val identity: DeviceIdentity? = null,
    /** Identity check result; [IdentityMismatch.Unknown] by default. */
    val identityMismatch: IdentityMismatch = IdentityMismatch.Unknown,
)
