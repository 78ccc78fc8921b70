/*
 * Describes a GoodWe ET inverter as a Device. readGroups names three holding-register blocks to
 * poll, and decode turns the values read from them into a flat list of sensors. decode reads every
 * address through the typed s16/u16/s32/u32 accessors and uses safe calls on the results. A null
 * read therefore leaves only that sensor's value null and does not stop the list. Solar and house
 * totals are derived from several registers before the per-string, battery and load sensors are
 * added. registerGoodweEt gives DeviceRegistry a factory that turns the options it receives into a
 * GoodweEtConfig.
 */
package net.dravilia.solarman.core.devices

import net.dravilia.solarman.core.config.DeviceConfig
import net.dravilia.solarman.core.device.Device
import net.dravilia.solarman.core.device.DeviceRegistry
import net.dravilia.solarman.core.device.RegisterReadGroup
import net.dravilia.solarman.core.device.RegisterValues
import net.dravilia.solarman.core.device.Sensor
import net.dravilia.solarman.core.modbus.ReadFunctionCode
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Every register here is read with this one function code, so readGroups and decode must agree on
 * it.
 */
private val FC = ReadFunctionCode.HoldingRegisters

/** Default Modbus unit id for GoodWe ET devices. */
const val GOODWE_ET_DEFAULT_UNIT_ID = 247

const val GOODWE_ET_TYPE_ID = "goodwe_et"

// ── Runtime block (35100–35224) ──

/** PV1 voltage; current/power are the following two registers; strings 2-4 follow at a 4-reg stride. */
private const val PV_STRING_BASE = 35103
private const val PV_STRING_STRIDE = 4
private const val PV_STRING_MAX = 4

private const val GRID_ACTIVE_POWER = 35140
private const val TOTAL_INVERTER_POWER = 35138
private const val BATTERY_VOLTAGE = 35180
private const val BATTERY_CURRENT = 35181
private const val BATTERY_POWER = 35182
private const val BATTERY_MODE = 35184
private const val LOAD_POWER = 35172
private const val BACKUP_POWER = 35170
private const val LOAD_POWER_L1 = 35164
private const val LOAD_POWER_L2 = 35166
private const val LOAD_POWER_L3 = 35168

private const val RUNTIME_BLOCK_START = 35100
/**
 * Every runtime address used by decode must lie between start and start + count - 1, or it is
 * outside the polled range.
 */
private const val RUNTIME_BLOCK_COUNT = 125 // 35100–35224

// ── Meter block (36000–36044) ──
private const val METER_ACTIVE_POWER_L1 = 36019
private const val METER_ACTIVE_POWER_L2 = 36021
private const val METER_ACTIVE_POWER_L3 = 36023
private const val METER_BLOCK_START = 36000
private const val METER_BLOCK_COUNT = 45

// ── BMS block (37000–37023) — battery temperature; pack SOC is here too on ET ──
private const val BATTERY_TEMPERATURE = 37003
private const val BATTERY_SOC = 37007
private const val BMS_BLOCK_START = 37000
private const val BMS_BLOCK_COUNT = 24

private val BATTERY_MODES = mapOf(
    0 to "No battery",
    1 to "Standby",
    2 to "Discharge",
    3 to "Charge",
    4 to "To be charged",
    5 to "To be discharged",
)

/**
 * For string 3: 35103 + 2 * 4 = 35111 for voltage, 35112 for current and 35113 for power.
 */
private fun pvVoltageReg(stringNo: Int) = PV_STRING_BASE + (stringNo - 1) * PV_STRING_STRIDE
private fun pvCurrentReg(stringNo: Int) = pvVoltageReg(stringNo) + 1
private fun pvPowerReg(stringNo: Int) = pvVoltageReg(stringNo) + 2

/**
 * Multiplies by factor, then rounds to the given number of decimals. For 2345 with factor 0.1 and
 * 2 digits, round(23450.0) / 100 = 234.5. A null input stays null.
 */
private fun scaled(value: Int?, factor: Double, digits: Int = 2): Double? =
    value?.let { (value * factor * 10.0.pow(digits)).roundToLong() / 10.0.pow(digits) }

/**
 * Adds the power of each string whose read is non-null and skips the rest. It returns null only
 * when none of the four strings could be read, so a partly read device still reports a sum.
 */
private fun RegisterValues.sumPv(): Double? {
    val powers = (1..PV_STRING_MAX).mapNotNull { u32(FC, pvPowerReg(it))?.toDouble() }
    return if (powers.isNotEmpty()) powers.sum() else null
}

fun createGoodweEt(config: GoodweEtConfig): Device =
    object : Device {
        override val typeId = GOODWE_ET_TYPE_ID
        override val typeName = "Goodwe ET"

        override fun readGroups(): List<RegisterReadGroup> = listOf(
            RegisterReadGroup(FC, RUNTIME_BLOCK_START, RUNTIME_BLOCK_COUNT),
            RegisterReadGroup(FC, METER_BLOCK_START, METER_BLOCK_COUNT),
            RegisterReadGroup(FC, BMS_BLOCK_START, BMS_BLOCK_COUNT),
        )

        override fun decode(registers: RegisterValues): List<Sensor> = buildList {
            val solar = registers.sumPv()
            val grid = registers.s16(FC, GRID_ACTIVE_POWER)?.toDouble()
            // House power below is derived from these three values. With solar 3000, battery 500
            // and grid 1000 it is 3000 + 500 - 1000 = 2500. A missing solar or battery value
            // counts as 0; only a missing grid value switches to the LOAD_POWER register.
            val battery = registers.s32(FC, BATTERY_POWER)?.toDouble()
            // Power balance: battery discharge flows INTO the loads, not out of them.
            val house = if (grid != null) (solar ?: 0.0) + (battery ?: 0.0) - grid
                        else registers.s16(FC, LOAD_POWER)?.toDouble()

            add(Sensor("pv_power", "Solar", solar, "W", "Flow"))
            add(Sensor("grid_power", "Grid", grid, "W", "Flow"))
            add(Sensor("house_power", "House", house, "W", "Flow"))
            add(Sensor("battery_power", "Battery", battery, "W", "Flow"))
            add(Sensor("inverter_power", "Inverter", registers.s16(FC, TOTAL_INVERTER_POWER)?.toDouble(), "W", "Flow"))
            // A raw value outside 0 to 100, such as 150, becomes a null SOC instead of an
            // impossible percentage.
            val soc = registers.u16(FC, BATTERY_SOC)?.toDouble()?.takeIf { it in 0.0..100.0 }
            add(Sensor("battery_soc", "Battery SOC", soc, "%", "Flow"))

            add(Sensor("grid_l1", "Grid L1", registers.s32(FC, METER_ACTIVE_POWER_L1)?.toDouble(), "W", "Grid", history = false))
            add(Sensor("grid_l2", "Grid L2", registers.s32(FC, METER_ACTIVE_POWER_L2)?.toDouble(), "W", "Grid", history = false))
            add(Sensor("grid_l3", "Grid L3", registers.s32(FC, METER_ACTIVE_POWER_L3)?.toDouble(), "W", "Grid", history = false))
            add(Sensor("house_l1", "House L1", registers.s16(FC, LOAD_POWER_L1)?.toDouble(), "W", "House", history = false))
            add(Sensor("house_l2", "House L2", registers.s16(FC, LOAD_POWER_L2)?.toDouble(), "W", "House", history = false))
            add(Sensor("house_l3", "House L3", registers.s16(FC, LOAD_POWER_L3)?.toDouble(), "W", "House", history = false))

            // Each string always adds three sensors, so the loop adds twelve entries even when
            // their reads are null.
            for (i in 1..PV_STRING_MAX) {
                add(Sensor("pv${i}_voltage", "PV$i Voltage", scaled(registers.u16(FC, pvVoltageReg(i)), 0.1), "V", "Solar"))
                add(Sensor("pv${i}_current", "PV$i Current", scaled(registers.u16(FC, pvCurrentReg(i)), 0.1), "A", "Solar"))
                add(Sensor("pv${i}_power", "PV$i Power", registers.u32(FC, pvPowerReg(i))?.toDouble(), "W", "Solar"))
            }

            add(Sensor("battery_voltage", "Battery Voltage", scaled(registers.u16(FC, BATTERY_VOLTAGE), 0.1), "V", "Battery"))
            add(Sensor("battery_current", "Battery Current", scaled(registers.s16(FC, BATTERY_CURRENT), 0.1), "A", "Battery"))
            // The temperature keeps one decimal, so a raw 253 becomes 25.3 °C. The register is
            // read signed, so negative temperatures are kept.
            add(
                Sensor(
                    "battery_temperature",
                    "Battery Temperature",
                    scaled(registers.s16(FC, BATTERY_TEMPERATURE), 0.1, digits = 1),
                    "°C",
                    "Battery",
                    history = false,
                )
            )
            // A code missing from BATTERY_MODES, say 7, is shown as "Code 7". A null read leaves
            // the mode null.
            val modeCode = registers.u16(FC, BATTERY_MODE)
            add(
                Sensor(
                    "battery_mode",
                    "Battery Mode",
                    modeCode?.let { BATTERY_MODES[it] ?: "Code $it" },
                    null,
                    "Battery",
                    history = false,
                )
            )

            add(Sensor("load_power", "On-grid Load", registers.s16(FC, LOAD_POWER)?.toDouble(), "W", "AC"))
            add(Sensor("backup_power", "Backup Load", registers.s16(FC, BACKUP_POWER)?.toDouble(), "W", "AC"))
        }
    }

fun registerGoodweEt() {
    // A GoodweEtConfig is used as it is. Any other options, null included, throw an error that
    // names the received class.
    DeviceRegistry.register(GOODWE_ET_TYPE_ID) { opts ->
        val config = when (opts) {
            is GoodweEtConfig -> opts
            // Generic device config: only its unit id is taken over.
            is DeviceConfig -> GoodweEtConfig(unitId = opts.unitId)
            else -> throw IllegalArgumentException("goodwe_et requires DeviceConfig or GoodweEtConfig, got ${opts?.let { it::class.simpleName }}")
        }
        createGoodweEt(config)
    }
}
