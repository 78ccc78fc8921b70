package net.dravilia.solarman.core.config

import kotlinx.serialization.Serializable

/** Log level as stored in the settings. */
@Serializable
enum class LogLevel {
    /**
     * The constant names are the stored form, so renaming one breaks reading saved settings.
     */
    Trace,
    Debug,
    Info,
    Warn,
    Error,
}
