/*
 * Holds app-wide settings and rejects, at construction, any default interval outside 1 to 3600
 * seconds.
 */
package net.dravilia.solarman.core.config

import kotlinx.serialization.Serializable

/**
 * App-wide settings.
 */
@Serializable
data class AppSettings(
    val defaultIntervalSeconds: Int = 11,
    val logLevel: LogLevel = LogLevel.Info,
) {
    init {
        // Bounds are inclusive, so 0 or 3601 throws IllegalArgumentException.
        require(defaultIntervalSeconds in 1..3600) {
            "defaultIntervalSeconds out of 1..3600: $defaultIntervalSeconds"
        }
    }
}
