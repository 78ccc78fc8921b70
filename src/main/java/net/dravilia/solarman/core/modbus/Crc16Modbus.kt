/*
 * Computes the Modbus CRC-16, appends it low byte first to outgoing frames, and checks received
 * frames by recomputing over all but their last two bytes.
 */
package net.dravilia.solarman.core.modbus

fun crc16Modbus(bytes: ByteArray): Int {
    var crc = 0xFFFF
    for (b in bytes) {
        crc = crc xor (b.toInt() and 0xFF)
        // Each bit shifts right from 0xFFFF, folding in 0xA001 when a one drops out.
        repeat(8) {
            val lsb = crc and 0x01
            crc = crc ushr 1
            if (lsb == 1) crc = crc xor 0xA001
        }
    }
    return crc and 0xFFFF
}

/** Appends CRC as low byte first, high byte second (Modbus RTU little-endian CRC). */
fun appendCrc(pdu: ByteArray): ByteArray {
    val crc = crc16Modbus(pdu)
    val out = ByteArray(pdu.size + 2)
    pdu.copyInto(out)
    out[pdu.size] = (crc and 0xFF).toByte()
    out[pdu.size + 1] = ((crc ushr 8) and 0xFF).toByte()
    return out
}

fun verifyCrc(frame: ByteArray): Boolean {
    // Frames need at least one body byte before the two CRC bytes.
    if (frame.size < 3) return false
    val body = frame.copyOf(frame.size - 2)
    val crc = crc16Modbus(body)
    val lo = frame[frame.size - 2].toInt() and 0xFF
    val hi = frame[frame.size - 1].toInt() and 0xFF
    return crc == (lo or (hi shl 8))
}
