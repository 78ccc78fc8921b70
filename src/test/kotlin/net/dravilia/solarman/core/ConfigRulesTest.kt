/*
 * Checks that an app config comes back unchanged after encode and decode, and that an unknown
 * extra key is ignored. Each listed value just past its limit must make decoding throw
 * IllegalArgumentException.
 */
package net.dravilia.solarman.core

import net.dravilia.solarman.core.config.AppConfig
import net.dravilia.solarman.core.config.ConnectionConfig
import net.dravilia.solarman.core.config.DeviceConfig
import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.core.config.decodeAppConfig
import net.dravilia.solarman.core.config.encodeAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConfigRulesTest {
    @Test
    fun configRoundTripsAndRejectsOutOfRangeValues() {
        // The logger serial 4294967295 is 2^32 - 1, the largest unsigned 32-bit value; the list
        // below shows that 4294967296 is rejected.
        val config = AppConfig(
            devices = listOf(
                DeviceInstance("a", "Garage", "pylontech_force_h2", ConnectionConfig("pack.lan", 8899, 4294967295L), DeviceConfig(2, 1), 11, paused = true),
            ),
        )
        val json = encodeAppConfig(config)
        assertEquals(config, decodeAppConfig(json))
        // This works only if the encoder writes exactly "\"version\": 1,", so that the unknown
        // "added" key really lands in the JSON being decoded.
        assertEquals(config, decodeAppConfig(json.replace("\"version\": 1,", "\"version\": 1, \"added\": \"later\",")))

        // Each pair swaps one accepted value for a rejected one: version 2, interval 3601, port 0,
        // serial 2^32 and a blank host. The bad text also serves as the assertion message.
        listOf(
            "\"version\": 1" to "\"version\": 2",
            "\"defaultIntervalSeconds\": 11" to "\"defaultIntervalSeconds\": 3601",
            "\"port\": 8899" to "\"port\": 0",
            "\"loggerSerial\": 4294967295" to "\"loggerSerial\": 4294967296",
            "\"host\": \"pack.lan\"" to "\"host\": \" \"",
        ).forEach { (good, bad) ->
            assertThrows(bad, IllegalArgumentException::class.java) { decodeAppConfig(json.replace(good, bad)) }
        }
    }
}
