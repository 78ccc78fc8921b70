/*
 * Runs the two built-in device decoders on hand-built register snapshots. The battery checks cover
 * scaling, signed words and dropped sentinel or implausible readings. It also checks how battery
 * identity is decoded and sorted into mismatch kinds. The inverter checks cover summed and signed
 * 32-bit values and the derived house load. Words go into RegisterValues as holding registers, and
 * each sensor is looked up by its key in the decoded list.
 */
package net.dravilia.solarman.core

import net.dravilia.solarman.core.device.DeviceIdentity
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.device.RegisterValues
import net.dravilia.solarman.core.device.Sensor
import net.dravilia.solarman.core.devices.GoodweEtConfig
import net.dravilia.solarman.core.devices.PylontechForceH2Config
import net.dravilia.solarman.core.devices.createGoodweEt
import net.dravilia.solarman.core.devices.createPylontechForceH2
import net.dravilia.solarman.core.modbus.ReadFunctionCode.HoldingRegisters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceRulesTest {
    /**
     * Each pair is stored as its own one-word block, so a value spanning two addresses decodes
     * only when both words are given.
     */
    private fun registers(vararg words: Pair<Int, Int>) = RegisterValues().apply {
        for ((address, value) in words) setBlock(HoldingRegisters, address, intArrayOf(value))
    }

    /**
     * single throws when the key is missing or appears twice, so every lookup also asserts that
     * the sensor exists exactly once.
     */
    private fun List<Sensor>.value(key: String) = single { it.key == key }.value

    @Test
    fun batteryDecoderScalesAndDropsImplausibleReadings() {
        val battery = createPylontechForceH2(PylontechForceH2Config(moduleCount = 9))
        // With nine modules, the group starting at 0x1500 covers 120 words.
        assertEquals(120, battery.readGroups().single { it.start == 0x1500 }.count)
        // Worked values: 1056 becomes 105.6; 0xFB2E read as signed is -1234, which becomes -12.34.
        // The expected power of -1303.0 equals 105.6 × -12.34 = -1303.104, rounded.
        val sensors = battery.decode(
            registers(
                0x1403 to 1056, 0x1405 to 0xFB2E, 0x1407 to 0xFFFF, 0x1420 to 98, 0x1428 to 3400, 0x142C to 0,
                0x1500 to 3301, 0x1501 to 0, 0x1502 to 4001, 0x1503 to 3312, 0x1800 to 0xFFF1, 0x1801 to 0,
                0x1460 to 5280,
            ),
        )
        assertEquals(105.6, sensors.value("pack_voltage"))
        assertEquals(-12.34, sensors.value("pack_current"))
        assertEquals(-1303.0, sensors.value("pack_power"))
        // 0xFFFF at 0x1407 yields no state-of-charge value; the pack_today_charge check expects
        // 3400 to become 3.4.
        assertNull(sensors.value("pack_soc"))
        assertEquals(98.0, sensors.value("pack_soh"))
        assertEquals(3.4, sensors.value("pack_today_charge"))
        assertNull(sensors.value("pack_total_charge"))
        // 5280 at 0x1460 becomes 52.8. Of the cell words, 0 and 4001 give null voltages, while
        // 3301 and 3312 survive.
        assertEquals(52.8, sensors.value("module_0_voltage"))
        assertNull(sensors.value("module_0_cell_1_voltage"))
        assertNull(sensors.value("module_0_cell_2_voltage"))
        // 0xFFF1 read as signed is -15, which becomes -1.5.
        assertEquals(-1.5, sensors.value("module_0_cell_0_temperature"))
        assertNull(sensors.value("module_0_cell_1_temperature"))
        // The delta of 11 is 3312 - 3301, so dropped cells do not count. Module 3 has no words at
        // all and gets null.
        assertEquals(11.0, sensors.value("module_0_delta"))
        assertNull(sensors.value("module_3_delta"))
    }

    @Test
    fun batteryIdentityIsDecodedAndClassified() {
        val battery = createPylontechForceH2(PylontechForceH2Config(moduleCount = 2))
        // The version word alone is not enough; without the brand words no identity is returned.
        assertNull(battery.decodeIdentity(registers(0x100A to 0x0102)))
        // The expected fields show how the words decode: 0x0102 at 0x100A reads as "v1.2" (high
        // byte 1, low byte 2). 0x1436 and 0x1437 supply the last two fields, 2 and 16.
        val identity = battery.decodeIdentity(registers(0x1000 to 0x5079, 0x1001 to 0x6C6F, 0x1002 to 0x6E00, 0x100A to 0x0102, 0x1436 to 2, 0x1437 to 16))!!
        assertEquals(DeviceIdentity("Pylon", null, "v1.2", null, 2, 16), identity)

        fun classify(brand: String?, model: String?) = battery.classifyIdentity(DeviceIdentity(brand, model))
        // No identity gives Unknown. An upper-case, longer spelling of the brand still counts as
        // the expected brand, so a known sibling model gives WrongVariant. An unknown model gives
        // Unrecognized.
        assertEquals(IdentityMismatch.Unknown, battery.classifyIdentity(null))
        assertEquals(IdentityMismatch.None, classify("Pylon", "Force-H2"))
        assertEquals(IdentityMismatch.NotExpectedBrand("BYD"), classify("BYD", "Force-H2"))
        assertEquals(IdentityMismatch.WrongVariant("Force H3"), classify("PYLONTECH", "Force H3"))
        assertEquals(IdentityMismatch.Unrecognized("Force H12"), classify("Pylon", "Force H12"))
    }

    @Test
    fun inverterDecoderBalancesHouseLoadAndScales() {
        // Default config; the register numbers below are the inverter's own addresses.
        val inverter = createGoodweEt(GoodweEtConfig())
        val sensors = inverter.decode(
            registers(
                35103 to 3852, 35104 to 52, 35105 to 0, 35106 to 2003, 35109 to 0, 35110 to 1480, 35140 to 820,
                35182 to 0xFFFF, 35183 to 0xFE0C, 37007 to 150, 35172 to 999, 36023 to 0xFFFF, 36024 to 0xFF00,
            ),
        )
        // The PV power of 3483 is the sum of the two 32-bit pairs: 2003 from 35105/35106 plus 1480
        // from 35109/35110.
        assertEquals(3483.0, sensors.value("pv_power"))
        assertEquals(385.2, sensors.value("pv1_voltage"))
        // 0xFFFF,0xFE0C read as a signed 32-bit value is 0xFFFFFE0C = -500.
        assertEquals(-500.0, sensors.value("battery_power"))
        // House load is PV plus battery minus the 820 at 35140, which gives 2163.
        assertEquals(3483.0 - 500.0 - 820.0, sensors.value("house_power"))
        // A reading of 150 at 37007 is dropped, not clamped.
        assertNull(sensors.value("battery_soc"))
        // 0xFFFF,0xFF00 read as signed 32-bit is -256. This sensor is also marked to stay out of
        // history.
        assertEquals(-256.0, sensors.value("grid_l3"))
        assertEquals(false, sensors.single { it.key == "grid_l3" }.history)
        // With only 35172 present, house_power is taken straight from that word (999) instead of
        // being computed.
        assertEquals(999.0, inverter.decode(registers(35172 to 999)).value("house_power"))
    }
}
