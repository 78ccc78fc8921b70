package net.dravilia.solarman.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.manager.DeviceManager
import net.dravilia.solarman.core.manager.DeviceStatus

/**
 * Maps the manager's latest updates to one device's detail row. Without an update for [deviceId]
 * the row falls back to cold-start defaults.
 */
fun deviceDetailUpdates(
    manager: DeviceManager,
    deviceId: String,
): Flow<DeviceDetail> =
    manager.latestUpdates.map { updates ->
        val instance = manager.instance(deviceId)
        // Missing until the manager publishes an update for this id; every live field below then
        // falls back.
        val u = updates[deviceId]
        // The alias falls back to the id, and the module count to zero when the manager has no
        // instance for it.
        DeviceDetail(
            id = deviceId,
            alias = instance?.alias ?: deviceId,
            moduleCount = instance?.device?.moduleCount ?: 0,
            status = u?.status ?: DeviceStatus.Idle,
            lastSuccessAtMs = u?.lastSuccessAtMs,
            lastError = u?.lastError,
            sensors = u?.sensors.orEmpty(),
            identity = u?.identity,
            identityMismatch = u?.identityMismatch ?: IdentityMismatch.Unknown,
        )
    }
