package net.dravilia.solarman.ui

/** Battery power flow direction. */
enum class PowerFlow {
    /**
     * Each value names the battery's current power direction.
     */
    Charging,
    Discharging,
    Idle,
}
