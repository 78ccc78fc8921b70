package net.dravilia.solarman.core.config

import kotlinx.serialization.Serializable

/** Device-side settings: battery modules in the stack and the Modbus unit id. */
@Serializable
data class DeviceConfig(
    val moduleCount: Int,
    val unitId: Int,
)
