package net.dravilia.solarman.core.device

import net.dravilia.solarman.core.modbus.ReadFunctionCode

/**
 * Register image for one collection cycle, with read-function-code awareness.
 *
 * Devices differ in how they arrange parameters across 03 (holding) and 04 (input),
 * so values are accessed by function code. Multi-register values are big-endian.
 */
class RegisterValues {

    private val words = HashMap<Long, Int>()

    /**
     * The function code sits in the upper 32 bits and the address in the lower 32, so the same
     * address read via 03 and 04 never collides.
     */
    private fun key(fc: ReadFunctionCode, addr: Int): Long =
        (fc.code.toLong() shl 32) or (addr.toLong() and 0xffffffffL)

    fun setBlock(fc: ReadFunctionCode, start: Int, values: IntArray) {
        // Values are masked to 16 bits, so a sign-extended word such as -1 is stored as 0xffff.
        for (i in values.indices) words[key(fc, start + i)] = values[i] and 0xffff
    }

    fun setBlock(fc: ReadFunctionCode, start: Int, values: List<Int>) {
        for (i in values.indices) words[key(fc, start + i)] = values[i] and 0xffff
    }

    fun has(fc: ReadFunctionCode, addr: Int): Boolean = words.containsKey(key(fc, addr))

    fun u16(fc: ReadFunctionCode, addr: Int): Int? = words[key(fc, addr)]

    /**
     * Words at or above 0x8000 are two's-complement negatives, e.g. 0xfffe becomes -2.
     */
    fun s16(fc: ReadFunctionCode, addr: Int): Int? = words[key(fc, addr)]?.let { if (it >= 0x8000) it - 0x10000 else it }

    fun u32(fc: ReadFunctionCode, addr: Int): Long? {
        val hi = words[key(fc, addr)] ?: return null
        val lo = words[key(fc, addr + 1)] ?: return null
        // The first register is the high word, e.g. 0x0001 then 0x0002 gives 65538; a missing half
        // yields null.
        return (hi.toLong() shl 16) or lo.toLong()
    }

    fun s32(fc: ReadFunctionCode, addr: Int): Long? =
        u32(fc, addr)?.let { if (it >= 0x80000000L) it - 0x1_0000_0000L else it }

    /**
     * Decode an ASCII string from [wordCount] contiguous registers starting at [start].
     * Each register contributes two bytes, high byte first (same endianness as
     * [u16], but bytes are ASCII rather than numeric). Leading and trailing whitespace
     * and null bytes are trimmed; returns null on short reads or empty content.
     */
    fun asciiString(fc: ReadFunctionCode, start: Int, wordCount: Int): String? {
        if (wordCount <= 0) return null
        // A zero or negative count returns null above, so the array always has room for two bytes
        // per register.
        val chars = CharArray(wordCount * 2)
        for (i in 0 until wordCount) {
            val w = u16(fc, start + i) ?: return null
            chars[i * 2] = ((w ushr 8) and 0xff).toChar()
            chars[i * 2 + 1] = (w and 0xff).toChar()
        }
        val raw = String(chars)
        var end = raw.length
        var begin = 0
        while (begin < end && (raw[begin] == '\u0000' || raw[begin].isWhitespace())) begin++
        while (end > begin && (raw[end - 1] == '\u0000' || raw[end - 1].isWhitespace())) end--
        return raw.substring(begin, end).ifEmpty { null }
    }
}
