package net.dravilia.solarman.core.device

/**
 * A decoded value of one sensor point.
 *
 * [group] is an optional device-specific grouping label; leave null for
 * single-group devices.
 *
 * [history] marks whether the value should be kept as a time-series point.
 */
data class Sensor(
    val key: String,          // stable identifier, e.g. "pv1_power"
    val name: String,         // human-friendly name, e.g. "PV1 power"
    val value: Any?,          // typed value
    val unit: String? = null, // e.g. "W", "V", "°C"
    val group: String? = null,
    val history: Boolean = true,
)
