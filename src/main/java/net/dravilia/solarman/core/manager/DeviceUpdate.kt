/*
 * A snapshot of one device: its status, sensor readings, last success time and last error, stamped
 * with timeMs; identity fields default to unknown until the identity is learned.
 */
package net.dravilia.solarman.core.manager

import net.dravilia.solarman.core.device.DeviceIdentity
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.device.Sensor

data class DeviceUpdate(
    val deviceId: String,
    val status: DeviceStatus,
    val sensors: List<Sensor>,
    val lastSuccessAtMs: Long?,
    val lastError: String?,
    val timeMs: Long,
    /** Null while the device identity is not known. */
    val identity: DeviceIdentity? = null,
    val identityMismatch: IdentityMismatch = IdentityMismatch.Unknown,
)
