package net.dravilia.solarman.ui.flow

// One PV string's readings; each value may be null.
data class PvString(val index: Int, val watts: Double?, val volts: Double?, val amps: Double?)
