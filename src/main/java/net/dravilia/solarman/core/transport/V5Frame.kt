package net.dravilia.solarman.core.transport

/** Solarman V5 frame constants. */
object V5Frame {
    /** Length of the request's business-field prefix. */
    private const val BUSINESS_PREFIX_LEN: Int = 15

    /** V5 frame start byte. */
    const val START: Byte = 0xA5.toByte()

    /** V5 frame end byte. */
    const val END: Byte = 0x15

    /** Master → logger control code. */
    const val CONTROL_REQUEST: Int = 0x4510

    /** Logger → master control code. */
    const val CONTROL_RESPONSE: Int = 0x1510

    /** Length of the V5 header (start byte + length + control code + sequence + serial). */
    internal const val HEADER_LEN: Int = 11

    /**
     * Offset of the modbus payload within a response frame (after header + business-field
     * prefix).
     */
    internal const val RESPONSE_MODBUS_OFFSET: Int = 25

    /** Minimum on-wire frame size: header(11) + response prefix(14) + checksum/end(2). */
    internal const val MIN_FRAME_LEN: Int = 27
}

/**
 * Length of the request's business-field prefix (device type byte + padding), which precedes
 * the modbus payload.
 */
private const val V5_BUSINESS_PREFIX = 15

/** Sum the bytes the checksum covers: everything between the start byte (which we exclude
 * since it's just `0xA5`) and the checksum slot. Returns the low byte. */
private fun v5Checksum(frame: ByteArray): Int {
    // exclude the leading A5 and the trailing [checksum, end] = 2 bytes.
    var sum = 0
    // Sums from byte 1 through the byte before the checksum, e.g. a 30-byte frame sums indexes 1
    // to 27.
    for (i in 1 until frame.size - 2) {
        sum += frame[i].toInt() and 0xFF
    }
    return sum and 0xFF
}

/**
 * Build a full V5 request frame around an already-built modbus RTU PDU.
 */
fun buildV5Request(loggerSerial: Long, sequence: Int, modbusFrame: ByteArray): ByteArray {
    // The serial is written as four little-endian bytes, so values above 32 bits are rejected, not
    // truncated.
    require(loggerSerial in 0..0xFFFF_FFFFL) { "loggerSerial out of 32-bit range: $loggerSerial" }
    require(sequence in 0..0xFFFF) { "sequence out of 16-bit range: $sequence" }

    // The length field covers the business prefix plus the modbus frame: an 8-byte RTU frame gives
    // 23, total 36 bytes.
    val businessLen = V5_BUSINESS_PREFIX + modbusFrame.size
    val total = V5Frame.HEADER_LEN + businessLen + 2 // header + business + checksum + end
    val out = ByteArray(total)
    var i = 0

    // header
    out[i++] = V5Frame.START
    out[i++] = (businessLen and 0xFF).toByte()
    out[i++] = ((businessLen ushr 8) and 0xFF).toByte()
    out[i++] = (V5Frame.CONTROL_REQUEST and 0xFF).toByte()
    out[i++] = ((V5Frame.CONTROL_REQUEST ushr 8) and 0xFF).toByte()
    // Sequence is written as two little-endian bytes, so only 0 to 65535 is accepted.
    out[i++] = (sequence and 0xFF).toByte() // seq_id, little-endian
    out[i++] = ((sequence ushr 8) and 0xFF).toByte()
    out[i++] = (loggerSerial and 0xFFL).toByte()
    out[i++] = ((loggerSerial ushr 8) and 0xFFL).toByte()
    out[i++] = ((loggerSerial ushr 16) and 0xFFL).toByte()
    out[i++] = ((loggerSerial ushr 24) and 0xFFL).toByte()

    // business-field header
    out[i++] = 0x02 // device_type byte
    // 14 NUL bytes complete the 15-byte business prefix.
    for (k in 1 until V5_BUSINESS_PREFIX) out[i++] = 0x00

    // modbus-RTU PDU
    for (b in modbusFrame) out[i++] = b

    // checksum (low byte of sum over bytes [1, total-2))
    out[i++] = v5Checksum(out).toByte()
    // end byte
    out[i] = V5Frame.END

    // Checksum is computed after all other bytes are in place, since it sums the finished header
    // and payload.
    return out
}

/**
 * Parse one V5 response frame, returning the sequence id, logger serial and the carved-out
 * modbus-RTU payload (without the V5 checksum/end trailer). Throws [V5FrameException] on a
 * short frame, wrong start/end byte, bad checksum or a too-short modbus payload.
 */
fun parseV5Response(frame: ByteArray): V5ParseResult {
    if (frame.size < V5Frame.MIN_FRAME_LEN) {
        throw V5FrameException("frame too short (${frame.size} bytes)")
    }
    if (frame[0] != V5Frame.START) {
        throw V5FrameException("bad start byte 0x${(frame[0].toInt() and 0xFF).toString(16)}")
    }
    if (frame[frame.size - 1] != V5Frame.END) {
        throw V5FrameException("bad end byte 0x${(frame[frame.size - 1].toInt() and 0xFF).toString(16)}")
    }
    // The same summing range as building is used, so it is computed over the received bytes and
    // compared with the byte before the end marker.
    val gotChecksum = v5Checksum(frame)
    val wantChecksum = frame[frame.size - 2].toInt() and 0xFF
    if (gotChecksum != wantChecksum) {
        throw V5FrameException("V5 checksum mismatch (got $wantChecksum, want $gotChecksum)")
    }

    // These offsets follow the header layout: start, length(2), control(2), sequence at 5 and 6,
    // serial at 7 to 10.
    val sequenceId = (frame[5].toInt() and 0xFF) or ((frame[6].toInt() and 0xFF) shl 8)
    val loggerSerial = (frame[7].toLong() and 0xFF) or
        ((frame[8].toLong() and 0xFF) shl 8) or
        ((frame[9].toLong() and 0xFF) shl 16) or
        ((frame[10].toLong() and 0xFF) shl 24)

    // Strip header (11) + business-field prefix (14) + 2-byte checksum/end trailer.
    val modbusStart = V5Frame.RESPONSE_MODBUS_OFFSET
    val modbusEnd = frame.size - 2
    // The response prefix is one byte shorter than the request prefix, so the payload begins at
    // offset 25 and ends before the 2-byte trailer.
    val modbusFrame = frame.copyOfRange(modbusStart, modbusEnd)
    // Fewer than 5 bytes is rejected as too short for a modbus reply; a 27-byte frame with an
    // empty payload fails here.
    if (modbusFrame.size < 5) {
        throw V5FrameException("no/short modbus payload (${modbusFrame.size} bytes)")
    }

    return V5ParseResult(sequenceId, loggerSerial, modbusFrame)
}
