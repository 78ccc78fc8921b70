/*
 * Serves made-up battery-pack register data computed from the clock, after a short delay on each
 * read. read picks a block builder by the exact start address; any other address, or any function
 * code but holding registers, gives zeros. Pack current, temperature and SoC follow slow sine
 * waves of the seconds elapsed since construction. Each cell voltage is built from an SoC
 * baseline, a current term, a per-cell ripple and a fixed per-cell offset, and pack and module
 * voltages are sums of the same cells. Each word is masked to 16 bits, and negative values are
 * stored as two's complement.
 */
package net.dravilia.solarman.core.transport

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay
import net.dravilia.solarman.core.modbus.ReadFunctionCode

/**
 * Synthetic [ModbusTransport] that emulates a Pylontech pack so the UI can be
 * demonstrated without hardware.
 */
class DemoTransport(
    moduleCount: Int,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ModbusTransport {
    // Module count is clamped to 1..4, so 0 becomes 1 and 7 becomes 4.
    private val moduleCount = moduleCount.coerceIn(1, 4)
    // Elapsed time is measured from this construction instant, and every waveform starts at phase
    // zero here.
    private val startMs = clock()

    override suspend fun read(
        unitId: Int,
        fc: ReadFunctionCode,
        start: Int,
        count: Int,
    ): IntArray {
        // Each read suspends for 20 ms before answering, and like any coroutine delay it can be
        // cancelled.
        delay(NETWORK_DELAY_MS)
        if (fc != ReadFunctionCode.HoldingRegisters) return IntArray(count)

        // Only the exact block start matches, so a read beginning one register inside a block gets
        // zeros. Each builder fills its result from index 0, relative to that block's base.
        return when (start) {
            INFO_HEADER_START -> infoHeader(count)
            INFO_MODULE_BLOCK_START -> infoModuleBlock(count)
            INFO_SERIAL_START -> infoSerial(count)
            PACK_BLOCK_START -> packBlock(count)
            MODULE_VOLTAGE_BASE -> moduleVoltages(count)
            MODULE_TEMP_BASE -> moduleTemperatures(count)
            CELL_VOLTAGE_BASE -> cellVoltages(count)
            CELL_TEMP_BASE -> cellTemperatures(count)
            else -> IntArray(count)
        }
    }

    // Words that are not written stay zero, and a count below 11 drops the trailing fields through
    // put's bounds check.
    private fun infoHeader(count: Int): IntArray {
        val out = IntArray(count)
        // 0..2: manufacturer ("Pylon") starting at index 0 → reg 4096.
        packAscii(out, 0, "Pylon", 3)
        // 5..9: device name ("ForceHB_H2") starting at index 5 → reg 4101.
        packAscii(out, 5, "ForceHB_H2", 5)
        // 10: firmware version word.
        put(out, 10, DEMO_FIRMWARE_WORD)
        return out
    }

    private fun infoModuleBlock(count: Int): IntArray {
        val out = IntArray(count)
        // Word 0 holds the module count and word 1 the cells in series; a count of 1 keeps only
        // the first.
        put(out, 0, moduleCount)
        put(out, 1, DEMO_CELLS_IN_SERIES)
        return out
    }

    private fun infoSerial(count: Int): IntArray {
        val out = IntArray(count)
        // The 16-character serial exactly fills the 8 registers, so no NUL padding is added.
        packAscii(out, 0, DEMO_SERIAL, INFO_SERIAL_WORDS)
        return out
    }

    /**
     * ASCII into Modbus registers: each big-endian word carries two characters,
     * i.e. uint16 = `(hiByte << 8) | loByte`, padded with NUL.
     */
    private fun packAscii(out: IntArray, startReg: Int, text: String, maxRegs: Int) {
        // Text is padded with NUL to two characters per register, and anything past maxRegs*2 is
        // ignored. "Pylon" in 3 registers becomes "Pylon\0", so the last word's low byte is 0.
        val need = maxRegs * 2
        val padded = text.padEnd(need, Char.MIN_VALUE)
        for (i in 0 until maxRegs) {
            // Masking with 0xFF keeps only the low byte of each character code, so non-ASCII
            // characters are truncated.
            val hi = padded[i * 2].code and 0xFF
            val lo = padded[i * 2 + 1].code and 0xFF
            put(out, startReg + i, (hi shl 8) or lo)
        }
    }

    private fun packBlock(count: Int): IntArray {
        val out = IntArray(count)
        // Indexes are offsets from 0x1403, and gaps such as offset 1 stay zero. The trailing
        // comments give the absolute register numbers.
        put(out, 0, packVoltageRaw()) // 5123 V·1e-1
        // A negative current is stored as two's complement: -5.00 A gives raw -500, which becomes
        // 65036.
        put(out, 2, signedWord(packCurrentRaw())) // 5125 A·1e-2, signed
        put(out, 3, signedWord(packTemperatureRaw())) // 5126 °C·1e-1, signed
        put(out, 4, packSocRaw()) // 5127 SoC %
        put(out, 5, DEMO_CYCLE_COUNT) // 5128 CycleCnt
        put(out, 8, DEMO_MAX_CHARGE_CURRENT_RAW) // 5131 ChrgIMax A·1e-2
        put(out, 11, DEMO_MAX_DISCHARGE_CURRENT_RAW) // 5134 DischgIMax A·1e-2
        put(out, 29, PACK_SOH_VALUE) // 5152 SOH %
        put(out, 37, DEMO_TODAY_CHARGE_WH) // 5160 EDY Wh
        put(out, 39, DEMO_TODAY_DISCHARGE_WH) // 5162
        put(out, 41, DEMO_TOTAL_CHARGE_KWH) // 5164 ETot kWh
        put(out, 43, DEMO_TOTAL_DISCHARGE_KWH) // 5166
        return out
    }

    private fun moduleVoltages(count: Int): IntArray {
        val out = IntArray(count)
        // The index is the module number, and slots past moduleCount are zero.
        for (module in out.indices) {
            out[module] = if (module < moduleCount) moduleVoltageRaw(module) else 0
        }
        return out
    }

    private fun moduleTemperatures(count: Int): IntArray {
        val out = IntArray(count)
        for (module in out.indices) {
            out[module] = if (module < moduleCount) {
                // A module's temperature is the pack temperature plus a fixed offset between -10
                // and +10 tenths of a degree.
                signedWord(packTemperatureRaw() + stableNoise(module, 0, 10))
            } else {
                0
            }
        }
        return out
    }

    private fun cellVoltages(count: Int): IntArray {
        val out = IntArray(count)
        for (i in out.indices) {
            // Cell registers reserve 30 slots per module but only the first 16 are filled. Index
            // 47 maps to module 1, cell 17, which reads zero.
            val module = i / MODULE_STRIDE
            val cell = i % MODULE_STRIDE
            out[i] = if (module < moduleCount && cell < POPULATED_CELLS_PER_MODULE) {
                cellVoltageMv(module, cell).roundToInt()
            } else {
                0
            }
        }
        return out
    }

    private fun cellTemperatures(count: Int): IntArray {
        val out = IntArray(count)
        for (i in out.indices) {
            val module = i / MODULE_STRIDE
            val cell = i % MODULE_STRIDE
            out[i] = if (module < moduleCount && cell < POPULATED_CELLS_PER_MODULE) {
                // Cell temperatures are 25.0 °C plus a fixed offset of up to ±0.4 °C.
                signedWord(CELL_TEMPERATURE_RAW + stableNoise(module, cell, 4))
            } else {
                0
            }
        }
        return out
    }

    // Negative elapsed time is clamped to 0, so a clock that steps back freezes the waveforms at
    // their start values.
    private fun elapsedSeconds(): Double = (clock() - startMs).coerceAtLeast(0).toDouble() / 1000.0

    private fun packVoltageRaw(): Int {
        // All populated cells are summed in mV, and dividing by 100 gives units of 0.1 V. Sixteen
        // cells at 3325 mV give 53200 mV, which becomes 532 (53.2 V).
        val totalMv = buildList {
            repeat(moduleCount) { module ->
                repeat(POPULATED_CELLS_PER_MODULE) { cell ->
                    add(cellVoltageMv(module, cell))
                }
            }
        }.sum()
        return (totalMv / 100.0).roundToInt()
    }

    private fun moduleVoltageRaw(module: Int): Int {
        val totalMv = buildList {
            repeat(POPULATED_CELLS_PER_MODULE) { cell -> add(cellVoltageMv(module, cell)) }
        }.sum()
        // A module's voltage uses units of 0.01 V, so 53200 mV becomes 5320.
        return (totalMv / 10.0).roundToInt()
    }

    private fun packCurrentRaw(): Int {
        // Current swings ±10 A over a 300 s period and is scaled to 0.01 A; at 75 s the sine is 1,
        // giving 1000.
        val amps = sin(elapsedSeconds() * TAU / 300.0) * 10.0
        return (amps * 100.0).roundToInt()
    }

    private fun packTemperatureRaw(): Int {
        // Temperature swings between 23 and 25 °C over 1200 s, in tenths; at start it reads 240.
        val celsius = 24.0 + sin(elapsedSeconds() * TAU / 1200.0)
        return (celsius * 10.0).roundToInt()
    }

    private fun packSocRaw(): Int = packSocPercent().roundToInt()

    private fun packSocPercent(): Double {
        // SoC swings between 65 and 85 % over 1800 s.
        return 75.0 + sin(elapsedSeconds() * TAU / 1800.0) * 10.0
    }

    private fun cellVoltageMv(module: Int, cell: Int): Double {
        val baseline = cellVoltageBaselineMv()
        val currentNudge = cellCurrentNudgeMv()
        val ripple = cellVoltageRippleMv(module, cell)
        val noise = cellVoltageNoise(module, cell)
        return baseline + currentNudge + ripple + noise
    }

    private fun cellVoltageBaselineMv(): Double {
        val socFraction = packSocPercent().coerceIn(0.0, 100.0) / 100.0
        // The baseline rises linearly from 3100 mV at empty to 3550 mV at full. At 75 % it is 3100
        // + 450 × 0.75 = 3437.5 mV.
        return CELL_EMPTY_MV + (CELL_FULL_MV - CELL_EMPTY_MV) * socFraction
    }

    private fun cellVoltageNoise(module: Int, cell: Int): Int {
        // Cell 5 of module 0 sits an extra 60 mV above its neighbours.
        val cellBias = if (module == 0 && cell == 5) DEMO_CELL_BIAS_MV else 0
        return stableNoise(module, cell, 2) + cellBias
    }

    private fun cellCurrentNudgeMv(): Double {
        val current = packCurrentRaw() / 100.0
        // A positive current lowers every cell by 0.8 mV per amp, so at +10 A each cell drops 8
        // mV.
        return -current * CELL_CURRENT_NUDGE_MV_PER_AMP
    }

    private fun cellVoltageRippleMv(module: Int, cell: Int): Double {
        val phase = stablePhase(module, cell)
        // The ripple is ±6 mV with a 90 s period, shifted by a fixed per-cell phase.
        val angle = elapsedSeconds() * TAU / CELL_RIPPLE_PERIOD_SECONDS + phase
        return sin(angle) * CELL_RIPPLE_MV
    }

    private fun stablePhase(module: Int, cell: Int): Double {
        // Int multiplication can wrap negative, but floorMod still yields 0..359 degrees. The same
        // module and cell give the same phase on every run.
        val raw = (module + 3) * 1103515245 + (cell + 29) * 12345
        val degrees = Math.floorMod(raw, 360)
        return degrees * TAU / 360.0
    }

    private fun stableNoise(module: Int, cell: Int, mv: Int): Int {
        // The span of 2·mv+1 makes the result range from -mv to +mv; mv = 2 gives -2..2.
        val raw = (module + 1) * 1103515245 + (cell + 17) * 12345
        val span = mv * 2 + 1
        return Math.floorMod(raw, span) - mv
    }

    private fun put(words: IntArray, index: Int, value: Int) {
        // Writes outside the array are dropped, so a short read is just truncated.
        if (index in words.indices) words[index] = value and 0xFFFF
    }

    // Negative values map to 16-bit two's complement, for example -1 becomes 65535.
    private fun signedWord(value: Int): Int = if (value < 0) value + 0x10000 else value

    // There are no resources to release.
    override fun close() {}

    private companion object {
        const val NETWORK_DELAY_MS = 20L
        const val PACK_CYCLE_COUNT = 5128
        const val PACK_MAX_CHARGE_CURRENT = 5131
        const val PACK_MAX_DISCHARGE_CURRENT = 5134
        const val PACK_SOH = 5152
        const val PACK_TODAY_CHARGE = 5160
        const val PACK_TODAY_DISCHARGE = 5162
        const val PACK_TOTAL_CHARGE = 5164
        const val PACK_TOTAL_DISCHARGE = 5166
        const val INFO_HEADER_START = 0x1000
        const val INFO_BRAND_START = 0x1000
        const val INFO_NAME_START = 0x1005
        const val INFO_FIRMWARE = 0x100A
        const val INFO_MODULE_BLOCK_START = 0x1436
        const val INFO_SERIAL_START = 0x1450
        const val INFO_SERIAL_WORDS = 8
        /**
         * 0x1E is 30 register slots per module in the cell blocks.
         */
        const val MODULE_STRIDE = 0x1E
        const val CELLS_PER_MODULE = 30
        const val POPULATED_CELLS_PER_MODULE = 16
        const val PACK_CURRENT = 0x1405
        const val PACK_VOLTAGE = 0x1403
        const val PACK_TEMPERATURE = 0x1406
        const val PACK_SOC = 0x1407
        const val PACK_BLOCK_START = 0x1403
        const val MODULE_VOLTAGE_BASE = 0x1460
        const val MODULE_TEMP_BASE = 0x14B0
        const val CELL_VOLTAGE_BASE = 0x1500
        const val CELL_TEMP_BASE = 0x1800
        const val TAU = PI * 2.0
        const val DEMO_SERIAL = "DEMO000000000000"
        const val DEMO_FIRMWARE_WORD = 0x0106
        const val PACK_SOH_VALUE = 99
        const val DEMO_CYCLE_COUNT = 842
        const val DEMO_TODAY_CHARGE_WH = 4_200
        const val DEMO_TODAY_DISCHARGE_WH = 3_100
        const val DEMO_TOTAL_CHARGE_KWH = 2_847
        const val DEMO_TOTAL_DISCHARGE_KWH = 2_710
        const val DEMO_MAX_CHARGE_CURRENT_RAW = 2_500
        const val DEMO_MAX_DISCHARGE_CURRENT_RAW = 2_800
        const val CELL_EMPTY_MV = 3_100
        const val CELL_FULL_MV = 3_550
        const val CELL_RIPPLE_MV = 6.0
        const val CELL_CURRENT_NUDGE_MV_PER_AMP = 0.8
        const val CELL_RIPPLE_PERIOD_SECONDS = 90.0
        const val CELL_TEMPERATURE_RAW = 250
        const val DEMO_CELLS_IN_SERIES = 16
        const val DEMO_CELL_BIAS_MV = 60
    }
}
