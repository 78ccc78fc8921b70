package net.dravilia.solarman.core.modbus

/**
 * Modbus-RTU codec for the read function codes we need
 * (FC03 holding, FC04 input). Decoupled from transport.
 */
fun buildReadRequest(unitId: Int, fc: ReadFunctionCode, start: Int, count: Int): ByteArray {
    // 125 registers is the most a 253-byte PDU can carry (2 + 250 data bytes).
    if (count !in 1..125) throw ModbusException("register count $count out of range (1..125)")
    val pdu = byteArrayOf(
        (unitId and 0xFF).toByte(),
        fc.code.toByte(),
        ((start ushr 8) and 0xFF).toByte(),
        (start and 0xFF).toByte(),
        ((count ushr 8) and 0xFF).toByte(),
        (count and 0xFF).toByte(),
    )
    return appendCrc(pdu)
}

fun parseReadResponse(
    frame: ByteArray,
    expectedUnit: Int,
    expectedFc: ReadFunctionCode,
    expectedWordCount: Int? = null,
): IntArray {
    // The shortest valid reply is unit, function, one payload byte and two CRC bytes.
    if (frame.size < 5) throw ModbusException("response too short")
    // CRC is checked first so the header fields read below are not taken from corrupt bytes.
    if (!verifyCrc(frame)) throw ModbusException("Modbus CRC mismatch")
    val unit = frame[0].toInt() and 0xFF
    val fcByte = frame[1].toInt() and 0xFF
    if (unit != expectedUnit) throw ModbusException("unexpected unit id $unit (expected $expectedUnit)")
    // An exception reply echoes the function code with the high bit set; byte 2 holds the
    // exception code.
    if (fcByte == (expectedFc.code or 0x80)) {
        throw ModbusException("Modbus exception", exceptionCode = frame[2].toInt() and 0xFF)
    }
    if (fcByte != expectedFc.code) throw ModbusException("unexpected function code $fcByte (expected ${expectedFc.code})")

    val byteCount = frame[2].toInt() and 0xFF
    // The byte count must be even and exactly fill the frame between the three header bytes and
    // the CRC.
    if (byteCount % 2 != 0 || frame.size != 5 + byteCount) throw ModbusException("bad byte count $byteCount")
    val words = byteCount / 2
    if (expectedWordCount != null && words != expectedWordCount) {
        // A CRC-valid reply with a different word count than requested is a stray/
        // cross-talk response, not ours — reject instead of returning a bogus value.
        throw ModbusException("response word count $words != requested $expectedWordCount (likely cross-talk)")
    }
    val out = IntArray(words)
    var i = 0
    var w = 0
    while (i < byteCount) {
        val hi = frame[3 + i].toInt() and 0xFF
        val lo = frame[4 + i].toInt() and 0xFF
        // Registers are big-endian: bytes 0x01, 0x2C give 300.
        out[w] = (hi shl 8) or lo
        i += 2
        w += 1
    }
    return out
}
