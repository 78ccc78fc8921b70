package net.dravilia.solarman.core.device

import net.dravilia.solarman.core.modbus.ReadFunctionCode

/**
 * A single read operation needed to populate [RegisterValues] for [Device.decode].
 */
data class RegisterReadGroup(val functionCode: ReadFunctionCode, val start: Int, val count: Int)
