package net.dravilia.solarman.core.config

import kotlinx.serialization.Serializable

/**
 * Canonical JSON schema v1 root object:
 * ```
 * { "version": 1, "devices": [...], "settings": { ... } }
 * ```
 */
@Serializable
data class AppConfig(
    val version: Int = 1,
    val devices: List<DeviceInstance> = emptyList(),
    val settings: AppSettings = AppSettings(),
) {
    init {
        // Runs on decoding as well, so a file with any other version fails to load instead of
        // being read with the wrong layout.
        require(version == 1) { "only schema version 1 is supported, got $version" }
    }
}
