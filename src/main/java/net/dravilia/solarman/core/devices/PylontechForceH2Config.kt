/*
 * Holds a Pylontech Force H2 module count and a unit id, which defaults to 1.
 */
package net.dravilia.solarman.core.devices

data class PylontechForceH2Config(val moduleCount: Int, val unitId: Int = 1)
