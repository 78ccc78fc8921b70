package net.dravilia.solarman.core.devices

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

import net.dravilia.solarman.core.config.DeviceConfig
import net.dravilia.solarman.core.device.Device
import net.dravilia.solarman.core.device.DeviceIdentity
import net.dravilia.solarman.core.device.DeviceRegistry
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.device.RegisterReadGroup
import net.dravilia.solarman.core.device.RegisterValues
import net.dravilia.solarman.core.device.Sensor
import net.dravilia.solarman.core.logger.Log
import net.dravilia.solarman.core.modbus.ReadFunctionCode

/**
 * Decoder for the Pylontech Force H2 battery.
 *
 * Layout summary:
 *
 * - `0x1403...0x142E` — pack-level registers.
 * - `0x1460 + m` — per-module voltage ×0.01 V.
 * - `0x14B0 + m` — per-module temperature ×0.1 °C.
 * - `0x1500 + m * 30 + c` — per-cell voltage ×0.001 V, 30 cells per
 *   module.
 * - `0x1800 + m * 30 + c` — per-cell temperature ×0.1 °C, 30 cells per
 *   module.
 *
 * The configured `moduleCount` is clamped to `1..4`.
 *
 * Reads holding registers exclusively.
 */
fun createPylontechForceH2(config: PylontechForceH2Config): Device {
    // Clamping here keeps every read-group count and decode loop within 1..4 modules. A configured
    // 0 reads one module, and 9 reads four.
    val modules = clampModuleCount(config.moduleCount)
    val fc = FC
    return object : Device {
        override val typeId = PYLONTECH_FORCE_H2_TYPE_ID
        override val typeName = "Pylontech Force H2"

        /**
         * Cell block counts scale with the clamped module count: with 4 modules each cell read
         * spans 120 registers, 0x1500..0x1577 for voltage and 0x1800..0x1877 for temperature.
         */
        override fun readGroups(): List<RegisterReadGroup> = listOf(
            // Pack-level block: 44 registers covering 0x1403…0x142E.
            RegisterReadGroup(
                functionCode = fc,
                start = PACK_BLOCK_START,
                count = PACK_BLOCK_COUNT,
            ),
            // Per-module voltage.
            RegisterReadGroup(
                functionCode = fc,
                start = MODULE_VOLTAGE_BASE,
                count = modules,
            ),
            // Per-module temperature.
            RegisterReadGroup(
                functionCode = fc,
                start = MODULE_TEMP_BASE,
                count = modules,
            ),
            // Per-cell voltage block: one read spans all cell banks
            // (module 0..modules-1, 30 cells each).
            RegisterReadGroup(
                functionCode = fc,
                start = CELL_VOLTAGE_BASE,
                count = modules * CELLS_PER_MODULE,
            ),
            // Per-cell temperature.
            RegisterReadGroup(
                functionCode = fc,
                start = CELL_TEMP_BASE,
                count = modules * CELLS_PER_MODULE,
            ),
        )

        override fun decode(registers: RegisterValues): List<Sensor> {
            val sensors = mutableListOf<Sensor>()

            // Pack-level battery sensors.
            val packVoltage = registers.u16(fc, PACK_VOLTAGE)?.let { scaled(it, 0.1) }
            val packCurrent = registers.s16(fc, PACK_CURRENT)?.let { scaled(it, 0.01) }
            // Power is null unless both voltage and current decoded. It is rounded to whole watts:
            // 51.2 V * -12.34 A = -631.808 W, reported as -632. A negative current gives negative
            // power.
            val packPower: Double? = if (packVoltage != null && packCurrent != null) {
                (packVoltage * packCurrent).roundToLong().toDouble()
            } else null

            // Both percentages pass through plausiblePercent, so an out-of-range raw value (for
            // example 65535) is logged and reported as null rather than published.
            val packSoc = plausiblePercent("pack_soc", registers.u16(fc, PACK_SOC)?.let { scaled(it, 1.0) })
            val packSoh = plausiblePercent("pack_soh", registers.u16(fc, PACK_SOH)?.let { scaled(it, 1.0) })

            sensors += Sensor("pack_soc", "Pack SOC", packSoc, "%", "Pack")
            sensors += Sensor("pack_soh", "Pack SOH", packSoh, "%", "Pack")
            sensors += Sensor("pack_voltage", "Pack Voltage", packVoltage, "V", "Pack")
            sensors += Sensor("pack_current", "Pack Current", packCurrent, "A", "Pack")
            sensors += Sensor("pack_power", "Pack Power", packPower, "W", "Pack")
            sensors += Sensor(
                "pack_temperature", "Pack Temperature",
                registers.s16(fc, PACK_TEMPERATURE)?.let { scaled(it, 0.1) },
                "°C", "Pack",
            )
            sensors += Sensor(
                "pack_charge_limit", "Max Charge Current",
                registers.s16(fc, PACK_MAX_CHARGE_CURRENT)?.let { scaled(it, 0.01) },
                "A", "Pack", false,
            )
            sensors += Sensor(
                "pack_discharge_limit", "Max Discharge Current",
                registers.s16(fc, PACK_MAX_DISCHARGE_CURRENT)?.let { scaled(it, 0.01) },
                "A", "Pack", false,
            )
            // The cycle count is read as a plain unsigned integer without scaling.
            sensors += Sensor(
                "pack_cycle_count", "Cycle Count",
                registers.u16(fc, PACK_CYCLE_COUNT)?.toDouble(), null, "Pack", false,
            )

            // Cumulative counters, read unsigned.
            sensors += Sensor(
                "pack_today_charge", "Today Charged",
                registers.u16(fc, PACK_TODAY_CHARGE)?.let { scaled(it, 0.001) },
                "kWh", "Energy", false,
            )
            sensors += Sensor(
                "pack_today_discharge", "Today Discharged",
                registers.u16(fc, PACK_TODAY_DISCHARGE)?.let { scaled(it, 0.001) },
                "kWh", "Energy", false,
            )
            // Lifetime totals below 0.1 kWh are reported as missing.
            sensors += Sensor(
                "pack_total_charge", "Total Charged",
                reportedOrNull(
                    registers.u16(fc, PACK_TOTAL_CHARGE)?.let { scaled(it, 1.0) },
                    minPlausible = 0.1,
                ),
                "kWh", "Energy", false,
            )
            sensors += Sensor(
                "pack_total_discharge", "Total Discharged",
                reportedOrNull(
                    registers.u16(fc, PACK_TOTAL_DISCHARGE)?.let { scaled(it, 1.0) },
                    minPlausible = 0.1,
                ),
                "kWh", "Energy", false,
            )

            // Per-module sensors.
            for (m in 0 until modules) {
                // The group label is shared by every sensor of this module, cells included, so
                // consumers can group them together.
                val moduleLabel = "Module $m"
                // Collect the module's valid cell voltages for the
                // delta sensor below.
                val cellVoltages = mutableListOf<Double>()
                for (c in 0 until CELLS_PER_MODULE) {
                    // A raw zero means no reading; voltages outside the
                    // cell envelope are dropped as well.
                    val rawV = registers.u16(fc, CELL_VOLTAGE_BASE + m * CELLS_PER_MODULE + c)
                    // The raw zero test comes before scaling because a zero register means the
                    // cell is absent, not a 0 V cell.
                    var v: Double? = if (rawV != null && rawV != 0) {
                        scaled(rawV, 0.001)
                    } else {
                        null
                    }
                    // The range check is inclusive at both ends, so 0.0 would pass; zero is
                    // excluded only by the raw check above. A raw 4001 (4.001 V) is dropped.
                    if (v == null || v !in CELL_V_MIN..CELL_V_MAX) v = null
                    // A raw zero temperature is treated as no reading.
                    val rawT = registers.s16(fc, CELL_TEMP_BASE + m * CELLS_PER_MODULE + c)
                    // Any nonzero signed raw value is kept, including negatives; -15 becomes -1.5
                    // °C. A true 0.0 °C reading cannot be told apart from a missing one and is
                    // reported as null.
                    val t: Double? = if (rawT != null && rawT != 0) {
                        scaled(rawT, 0.1)
                    } else {
                        null
                    }
                    // Only voltages that survived both filters feed the delta, so a dead cell does
                    // not inflate the spread.
                    if (v != null) cellVoltages += v
                    sensors += Sensor(
                        "module_${m}_cell_${c}_voltage",
                        "M$m Cell ${c + 1} V",
                        v,
                        "V",
                        moduleLabel,
                    )
                    sensors += Sensor(
                        "module_${m}_cell_${c}_temperature",
                        "M$m Cell ${c + 1} T",
                        t,
                        "°C",
                        moduleLabel,
                        false,
                    )
                }
                // Spread across cells in millivolts; null when the
                // module delivered no valid cell voltages.
                val cellDeltaMv: Double? =
                    if (cellVoltages.isEmpty()) null
                    else ((cellVoltages.max() - cellVoltages.min()) * 1000.0)
                        .roundToLong().toDouble()

                sensors += Sensor(
                    "module_${m}_voltage", "Module $m Voltage",
                    registers.u16(fc, MODULE_VOLTAGE_BASE + m)?.let { scaled(it, 0.01) },
                    "V", moduleLabel,
                )
                sensors += Sensor(
                    "module_${m}_temperature", "Module $m Temperature",
                    registers.s16(fc, MODULE_TEMP_BASE + m)?.let { scaled(it, 0.1) },
                    "°C", moduleLabel,
                )
                sensors += Sensor(
                    "module_${m}_delta", "Module $m Cell Δ",
                    cellDeltaMv, "mV", moduleLabel,
                )
            }

            return sensors
        }

        override fun identityGroups(): List<RegisterReadGroup> = listOf(
            // Pack-info registers 0x1000..0x100A: brand, model and
            // firmware version. 11 holding registers.
            RegisterReadGroup(fc, INFO_HEADER_START, INFO_HEADER_COUNT),
            // Number of modules (at 0x1436) + total cells
            // (at 0x1437). 2 registers.
            RegisterReadGroup(fc, INFO_MODULE_BLOCK_START, INFO_MODULE_BLOCK_COUNT),
            // Serial number. 16 ASCII characters = 8 holding registers.
            RegisterReadGroup(fc, INFO_SERIAL_START, INFO_SERIAL_COUNT),
        )

        /**
         * Pack identity: brand, model, firmware version as "vX.Y",
         * serial number and the module and cell counts. `null` when
         * brand, model and serial all came back empty.
         */
        override fun decodeIdentity(registers: RegisterValues): DeviceIdentity? {
            val brand = registers.asciiString(fc, INFO_BRAND_START, INFO_BRAND_COUNT)
            val model = registers.asciiString(fc, INFO_NAME_START, INFO_NAME_COUNT)
            // The high byte is the major version and the low byte the minor: raw 0x0102 gives
            // "v1.2". A missing register leaves the version null.
            val version = registers.u16(fc, INFO_FIRMWARE)?.let { raw ->
                val major = (raw ushr 8) and 0xFF
                val minor = raw and 0xFF
                "v$major.$minor"
            }
            val serial = registers.asciiString(fc, INFO_SERIAL_START, INFO_SERIAL_COUNT)
            val modules = registers.u16(fc, INFO_MODULE_COUNT_REG)
            val totalCells = registers.u16(fc, INFO_CELL_COUNT_REG)

            // A pack is considered unidentified only when all three strings are missing. The
            // firmware and module or cell counts alone do not make an identity.
            if (brand == null && model == null && serial == null) return null

            return DeviceIdentity(
                brand = brand,
                model = model,
                firmwareVersion = version,
                serialNumber = serial,
                modulesInSeries = modules,
                cellsInSeries = totalCells,
            )
        }

        /**
         * Decide whether the pack the config points at is one this
         * driver understands. Brand must contain "Pylon"; model must
         * be a Force H2:
         *
         * 1. Identity is null → [IdentityMismatch.Unknown].
         * 2. Brand doesn't contain "Pylon" → [IdentityMismatch.NotExpectedBrand].
         * 3. Model is a Force H2 → [IdentityMismatch.None].
         * 4. Model is a Force H1 or H3 → [IdentityMismatch.WrongVariant].
         * 5. Anything else, including a missing model →
         *    [IdentityMismatch.Unrecognized].
         */
        override fun classifyIdentity(identity: DeviceIdentity?): IdentityMismatch {
            if (identity == null) return IdentityMismatch.Unknown
            // Trimming before matching lets padded ASCII fields compare correctly. An absent brand
            // becomes the empty string, which fails the "Pylon" check.
            val brand = identity.brand?.trim().orEmpty()
            val model = identity.model?.trim().orEmpty()
            if (!brand.contains("Pylon", ignoreCase = true)) {
                return IdentityMismatch.NotExpectedBrand(brand.ifEmpty { "<unknown>" })
            }

            // A null variant (no "Force", or no H1/H2/H3) falls to the else branch, so it is
            // reported as Unrecognized rather than WrongVariant.
            val variant = forceVariant(model)
            return when {
                variant == 2 -> IdentityMismatch.None
                variant == 1 || variant == 3 ->
                    IdentityMismatch.WrongVariant(actualModel = model)
                else -> IdentityMismatch.Unrecognized(model.ifEmpty { "<unknown>" })
            }
        }
    }
}

/**
 * Identify which Force variant a model string refers to.
 *
 * Returns the digit following "H" (1, 2, or 3) if recognised, or `null`
 * if the model string doesn't mention "Force" or carries no variant digit.
 */
internal fun forceVariant(model: String): Int? {
    if (!model.contains("Force", ignoreCase = true)) return null
    // The first H-digit match wins; any later H-digit in the string is ignored.
    val match = FORCE_VARIANT_RE.find(model) ?: return null
    return match.groupValues[1].toIntOrNull()
}

/**
 * The negative lookahead stops "H12" or "H20" from matching as variant 1 or 2. Matching ignores
 * case, so "h2" counts as H2.
 */
private val FORCE_VARIANT_RE = Regex("""H([123])(?!\d)""", RegexOption.IGNORE_CASE)

/**
 * Register the `pylontech_force_h2` device type with
 * [DeviceRegistry]. The factory accepts either a
 * [PylontechForceH2Config] or a [DeviceConfig].
 */
fun registerBuiltinDeviceTypes() {
    // A DeviceConfig is converted by copying only moduleCount and unitId. A null or any other type
    // throws, and the class name in the message is null for a null input.
    DeviceRegistry.register(PYLONTECH_FORCE_H2_TYPE_ID) { raw ->
        val config = when (raw) {
            is PylontechForceH2Config -> raw
            is DeviceConfig -> PylontechForceH2Config(moduleCount = raw.moduleCount, unitId = raw.unitId)
            else -> throw IllegalArgumentException(
                "pylontech_force_h2 requires DeviceConfig or PylontechForceH2Config, got ${raw?.let { it::class.simpleName }}"
            )
        }
        createPylontechForceH2(config)
    }
}

/**
 * Clamp a user-declared module count into `1..4`.
 */
private fun clampModuleCount(moduleCount: Int): Int =
    max(1, min(4, moduleCount))

/**
 * Reject values outside `[0, 100]` percent, logging a warning.
 * Returning null lets downstream consumers skip the reading.
 */
private fun plausiblePercent(key: String, value: Double?): Double? {
    if (value == null) return null
    if (value !in 0.0..100.0) {
        Log.w("PylontechForceH2", "rejecting implausible $key = $value (must be 0..100)")
        return null
    }
    return value
}

/**
 * Drop cumulative-energy values that read below [minPlausible].
 */
private fun reportedOrNull(value: Double?, minPlausible: Double): Double? =
    if (value == null || value < minPlausible) null else value

/**
 * Scale a register reading by [factor]. Rounds to [decimals] places
 * so values don't carry float-multiplication drift (e.g. `1739 * 0.1`
 * prints as `173.89999999999998` without this).
 */
private fun scaled(value: Int, factor: Double, decimals: Int = 3): Double {
    val pow = 10.0.pow(decimals)
    // Multiplying by 10^decimals, rounding, then dividing removes float drift: 1739 * 0.1 * 1000 =
    // 173899.99999999997, rounds to 173900, giving 173.9. Large raw values times a big pow could
    // exceed Long range, but 16-bit registers stay far below it.
    return (value * factor * pow).roundToLong() / pow
}

/**
 * Device type id of the Pylontech Force H2.
 */
const val PYLONTECH_FORCE_H2_TYPE_ID = "pylontech_force_h2"

// Pack-level battery register block (44 contiguous holding registers
// from 0x1403 through 0x142E).
private const val PACK_BLOCK_START = 0x1403
/**
 * The count must keep PACK_TOTAL_DISCHARGE (offset 0x2B) inside the block; 0x2C registers cover
 * offsets 0..0x2B.
 */
private const val PACK_BLOCK_COUNT = 0x2C       // 44 holding registers

private const val PACK_VOLTAGE = PACK_BLOCK_START                  // 0x1403, ×0.1 V
private const val PACK_CURRENT = PACK_BLOCK_START + 0x02           // 0x1405, ×0.01 A signed
private const val PACK_TEMPERATURE = PACK_BLOCK_START + 0x03      // 0x1406, ×0.1 °C signed
private const val PACK_MAX_CHARGE_CURRENT = PACK_BLOCK_START + 0x08  // 0x140B, ×0.01 A signed
private const val PACK_MAX_DISCHARGE_CURRENT = PACK_BLOCK_START + 0x0B  // 0x140E, ×0.01 A signed
private const val PACK_SOC = PACK_BLOCK_START + 0x04              // 0x1407, unitless %
private const val PACK_CYCLE_COUNT = PACK_BLOCK_START + 0x05      // 0x1408, unitless
private const val PACK_SOH = PACK_BLOCK_START + 0x1D              // 0x1420, unitless %
private const val PACK_TODAY_CHARGE = PACK_BLOCK_START + 0x25     // 0x1428, ×0.001 kWh, unsigned
private const val PACK_TODAY_DISCHARGE = PACK_BLOCK_START + 0x27  // 0x142A, ×0.001 kWh, unsigned
private const val PACK_TOTAL_CHARGE = PACK_BLOCK_START + 0x29      // 0x142C, kWh, unsigned
private const val PACK_TOTAL_DISCHARGE = PACK_BLOCK_START + 0x2B  // 0x142E, kWh, unsigned

// Per-module voltage and temperature, one register per module.
private const val MODULE_VOLTAGE_BASE = 0x1460                      // 0x1460 + m, ×0.01 V
private const val MODULE_TEMP_BASE = 0x14B0                          // 0x14B0 + m, ×0.1 °C

// Per-cell voltage and temperature blocks, 30 registers per module:
// CELL_VOLTAGE_BASE + m * CELLS_PER_MODULE + cell.
private const val CELL_VOLTAGE_BASE = 0x1500
private const val CELL_TEMP_BASE = 0x1800
private const val CELLS_PER_MODULE = 30

// Identity blocks for [decodeIdentity]: pack-information
// (0x1000-0x100A) for brand/model/version, the module / cell counts
// (0x1436-0x1437), and the serial number (0x1450-0x1457).
private const val INFO_BRAND_START = 0x1000
private const val INFO_BRAND_COUNT = 3  // 0x1000..0x1002, 6 ASCII chars
private const val INFO_NAME_START = 0x1005
private const val INFO_NAME_COUNT = 5   // 0x1005..0x1009, 10 ASCII chars
private const val INFO_FIRMWARE = 0x100A  // bytes: major, minor
private const val INFO_HEADER_START = 0x1000
/**
 * This evaluates to 11, covering the brand (0x1000..0x1002), the name (0x1005..0x1009) and the
 * firmware register in a single read.
 */
private const val INFO_HEADER_COUNT = INFO_FIRMWARE - INFO_HEADER_START + 1

private const val INFO_MODULE_BLOCK_START = 0x1436
/**
 * Both the module and cell count registers come from this single two-register read.
 */
private const val INFO_MODULE_BLOCK_COUNT = 2
private const val INFO_MODULE_COUNT_REG = 0x1436
private const val INFO_CELL_COUNT_REG = 0x1437

// Serial number: 8 registers from 0x1450.
private const val INFO_SERIAL_START = 0x1450
/**
 * The serial uses 8 registers holding 16 ASCII characters. The same start and count are used in
 * identityGroups and decodeIdentity, so both must change together.
 */
private const val INFO_SERIAL_COUNT = 8

// Register stride between modules in the per-cell blocks.
private const val MODULE_STRIDE = CELLS_PER_MODULE  // 30 cells per module

// Cell voltage envelope; readings outside it are dropped.
private const val CELL_V_MIN = 0.0
/**
 * This is an upper bound only. With CELL_V_MIN at 0.0, every positive scaled raw value up to 4.000
 * V is accepted.
 */
private const val CELL_V_MAX = 4.0

/**
 * Every read and decode uses this same function code. The register lookups in decode only find
 * values read with a matching code.
 */
private val FC = ReadFunctionCode.HoldingRegisters
