package net.dravilia.solarman.core.config

import kotlinx.serialization.Serializable

/**
 * How to reach the logger on the LAN.
 *
 * @property host hostname or address of the Solarman data logger.
 * @property port TCP port (defaults to 8899).
 * @property loggerSerial logger serial number (the "logger id"), an unsigned 32-bit value.
 */
@Serializable
data class ConnectionConfig(
    val host: String,
    val port: Int = 8899,
    val loggerSerial: Long,
) {
    init {
        // Checks run at construction and decoding alike, so a bad host or port fails on load.
        require(host.isNotBlank()) { "host must not be blank" }
        require(port in 1..65535) { "port out of range: $port" }
        // Upper bound 0xFFFFFFFF is 4294967295, the largest unsigned 32-bit value; Long is used
        // because Int cannot hold serials above 2147483647.
        require(loggerSerial in 0..0xFFFFFFFFL) { "loggerSerial out of 32-bit range: $loggerSerial" }
    }
}
