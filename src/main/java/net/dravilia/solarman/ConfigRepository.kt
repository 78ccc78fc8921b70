package net.dravilia.solarman

import android.content.Context
import java.io.File
import net.dravilia.solarman.core.config.AppConfig
import net.dravilia.solarman.core.config.decodeAppConfig
import net.dravilia.solarman.core.config.encodeAppConfig

/** The JSON config (`config.json` in the app's files); no file yet reads as an empty config. */
class ConfigRepository(context: Context) {
    private val file = File(context.filesDir, "config.json")

    /**
     * Only a missing file falls back to the defaults; an existing file is always decoded, so a bad
     * one throws here.
     */
    fun load(): AppConfig = if (file.exists()) decodeAppConfig(file.readText()) else AppConfig()

    fun save(config: AppConfig) {
        // writeText replaces the whole file in one call; if config.json is a directory it throws
        // and nothing is saved.
        file.writeText(encodeAppConfig(config))
    }
}
