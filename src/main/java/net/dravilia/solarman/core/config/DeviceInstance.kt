package net.dravilia.solarman.core.config

import kotlinx.serialization.Serializable

/**
 * One configured device: how to reach it ([connection]), what it is ([deviceType], [device]) and
 * how it is polled. [paused] is the user's pause, kept across restarts.
 */
@Serializable
data class DeviceInstance(
    val id: String,
    val alias: String,
    val deviceType: String,
    val connection: ConnectionConfig,
    val device: DeviceConfig,
    val intervalSeconds: Int,
    val paused: Boolean = false,
)
