package net.dravilia.solarman.core.manager

import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.core.device.Device
import net.dravilia.solarman.core.device.DeviceRegistry

/** Wires one logical device to its [Device] instance via the registry. */
private fun defaultDeviceFactory(instance: DeviceInstance): Device =
    DeviceRegistry.create(instance.deviceType, instance.device)
