/*
 * Stand-in support, not app code: the register table behind the device stand-ins in stubs/, and
 * its answers to Modbus RTU read requests.
 */
package stubs

import java.io.File
import net.dravilia.solarman.core.modbus.appendCrc
import net.dravilia.solarman.core.modbus.verifyCrc

/** Register words by address, loaded from a text file of `address value` lines (# comments). */
class RegisterTable(private val words: Map<Int, Int>) {

    /**
     * Answers one RTU read request (FC03 or FC04, both served from this table): the reply frame
     * with the request's unit id, an illegal-function exception for any other code, or null for
     * a frame that is not a CRC-valid 8-byte request.
     */
    fun answer(request: ByteArray): ByteArray? {
        if (request.size != 8 || !verifyCrc(request)) return null
        val unit = request[0]
        val fc = request[1].toInt() and 0xFF
        if (fc != 3 && fc != 4) return appendCrc(byteArrayOf(unit, (fc or 0x80).toByte(), 0x01))
        val start = word(request, 2)
        val count = word(request, 4)
        val reply = ByteArray(3 + count * 2)
        reply[0] = unit
        reply[1] = fc.toByte()
        reply[2] = (count * 2).toByte()
        for (i in 0 until count) {
            // Unmapped registers read as 0 in this stub, whereas Modbus defines exception 02
            // (illegal data address) for them.
            val value = words[start + i] ?: 0
            reply[3 + i * 2] = (value ushr 8).toByte()
            reply[4 + i * 2] = value.toByte()
        }
        return appendCrc(reply)
    }

    private fun word(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    companion object {
        fun load(path: String): RegisterTable = RegisterTable(
            File(path).readLines()
                .map { it.substringBefore('#').trim() }
                .filter { it.isNotEmpty() }
                .associate { line ->
                    val (address, value) = line.split(Regex("\\s+")).map(::number)
                    address to (value and 0xFFFF)
                },
        )

        private fun number(text: String): Int =
            if (text.startsWith("0x")) text.substring(2).toInt(16) else text.toInt()
    }
}
