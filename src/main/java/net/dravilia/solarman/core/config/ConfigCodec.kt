package net.dravilia.solarman.core.config

import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped so older builds still read newer files; encodeDefaults writes every
 * field, even unchanged ones.
 */
private val configJson = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Serialize [config] to the config JSON. */
fun encodeAppConfig(config: AppConfig): String =
    configJson.encodeToString(AppConfig.serializer(), config)

/**
 * Parse [json] as an [AppConfig]; unknown keys are ignored.
 */
fun decodeAppConfig(json: String): AppConfig =
    configJson.decodeFromString(AppConfig.serializer(), json)
