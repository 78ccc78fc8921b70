package net.dravilia.solarman.core.devices

/**
 * Unit id defaults to GOODWE_ET_DEFAULT_UNIT_ID.
 */
data class GoodweEtConfig(val unitId: Int = GOODWE_ET_DEFAULT_UNIT_ID)
