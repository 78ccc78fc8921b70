/*
 * Builds the exact byte sequences the tests compare against. These are a CRC-checked Modbus read
 * reply and a V5 response frame around it. It also builds the four log lines the V5 transport
 * writes for one successful read. readRecords feeds the production request builders and these
 * helpers into one read, so the hex fields of the records agree with each other.
 */
package net.dravilia.solarman.core

import net.dravilia.solarman.core.logger.toHex
import net.dravilia.solarman.core.modbus.ReadFunctionCode
import net.dravilia.solarman.core.modbus.appendCrc
import net.dravilia.solarman.core.modbus.buildReadRequest
import net.dravilia.solarman.core.transport.buildV5Request

/** Test helpers: Modbus replies, V5 response frames and the log records of one read. */
fun modbusReply(unit: Int, words: IntArray): ByteArray =
    appendCrc(byteArrayOf(unit.toByte(), 3, (words.size * 2).toByte()) + words.flatMap { listOf((it ushr 8).toByte(), it.toByte()) })

fun v5Response(sequence: Int, serial: Long, modbus: ByteArray): ByteArray {
    // 25 bytes come before the Modbus frame: an 11-byte header plus a 14-byte response prefix left
    // at zero. Two more bytes follow for checksum and end.
    val frame = ByteArray(25 + modbus.size + 2)
    // The payload length is stored little-endian in bytes 1–2. For a one-word reply (7 bytes) the
    // frame is 34 bytes and the length is 21.
    val length = 14 + modbus.size
    frame[0] = 0xA5.toByte()
    frame[1] = length.toByte()
    frame[2] = (length ushr 8).toByte()
    // Bytes 3–4 hold the control code 0x1510, low byte first.
    frame[3] = 0x10
    frame[4] = 0x15
    frame[5] = sequence.toByte()
    frame[6] = (sequence ushr 8).toByte()
    // The logger serial occupies bytes 7–10, least significant byte first.
    for (i in 0..3) frame[7 + i] = (serial ushr (8 * i)).toByte()
    modbus.copyInto(frame, 25)
    // The checksum is the low byte of the sum of every byte from index 1 up to, but not including,
    // the checksum slot.
    frame[frame.size - 2] = (1 until frame.size - 2).sumOf { frame[it].toInt() and 0xFF }.toByte()
    frame[frame.size - 1] = 0x15
    return frame
}

/** The four records the V5 transport logs for one successful read. */
fun readRecords(pass: Long, sequence: Int, start: Int, words: IntArray, unit: Int = 1): List<String> {
    // Serial 1 is used for both the request and the response, so the logged frames match each
    // other.
    val request = buildV5Request(1L, sequence, buildReadRequest(unit, ReadFunctionCode.HoldingRegisters, start, words.size))
    val reply = modbusReply(unit, words)
    return listOf(
        "tx pass=$pass seq=$sequence unit=$unit fc=3 start=$start count=${words.size} v5=${request.size}B hex=${request.toHex()}",
        "rx pass=$pass seq=$sequence v5=0B hex=${v5Response(sequence, 1L, reply).toHex()}",
        "rx pass=$pass seq=$sequence modbus=${reply.size}B hex=${reply.toHex()}",
        "read ok pass=$pass seq=$sequence fc=3 start=$start count=${words.size} words=${words.size} took=1ms",
    )
}
