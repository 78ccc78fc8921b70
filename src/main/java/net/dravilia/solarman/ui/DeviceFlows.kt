/*
 * Rebuilds the whole row list on every latestUpdates emission, re-reading manager.instances() each
 * time and matching each instance to its update by id.
 */
package net.dravilia.solarman.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import net.dravilia.solarman.core.manager.DeviceManager
import net.dravilia.solarman.core.manager.DeviceStatus

/**
 * Maps the manager's latest updates into one [DeviceRow] per configured instance,
 * in the order returned by [DeviceManager.instances].
 */
fun deviceUpdatesAsRows(manager: DeviceManager): Flow<List<DeviceRow>> =
    manager.latestUpdates.map { updates ->
        manager.instances().map { instance ->
            val update = updates[instance.id]
            // An instance with no update yet shows as Idle, with null error and SoC.
            val status = update?.status ?: DeviceStatus.Idle
            // Takes the first sensor keyed pack_soc or battery_soc; a value that is not a Double
            // gives null.
            val packSoc = update?.sensors?.firstOrNull { it.key == "pack_soc" || it.key == "battery_soc" }?.value as? Double
            DeviceRow(
                id = instance.id,
                alias = instance.alias,
                status = status,
                lastError = update?.lastError,
                packSocPercent = packSoc,
            )
        }
    }
