package net.dravilia.solarman

/** Which screen is currently shown: the device list, the add form, or one device's detail. */
sealed class Screen {
    data object List : Screen()

    data object Add : Screen()

    /**
     * Carries only the id, not the device, so the detail screen always looks up current data.
     */
    data class Detail(val deviceId: String) : Screen()
}
