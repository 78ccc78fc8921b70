package net.dravilia.solarman.core.devices

/**
 * Unit id defaults to 247, the same value as GOODWE_ET_DEFAULT_UNIT_ID.
 */
data class GoodweEtConfig(val unitId: Int = 247)
