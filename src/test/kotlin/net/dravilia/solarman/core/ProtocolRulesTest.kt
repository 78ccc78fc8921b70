/*
 * Checks the wire formats at their edges. It covers the Modbus CRC, building read requests and
 * every way a read reply is rejected. It also builds and parses V5 frames and reads exactly one
 * frame from a byte stream. Finally, RegisterValues decodes unsigned, signed, 32-bit and ASCII
 * words. The tests use modbusReply and v5Response to build the valid frames, and each rejection
 * test changes one byte or one expectation.
 */
package net.dravilia.solarman.core

import java.io.ByteArrayInputStream
import java.io.IOException
import net.dravilia.solarman.core.device.RegisterValues
import net.dravilia.solarman.core.modbus.ModbusException
import net.dravilia.solarman.core.modbus.ReadFunctionCode.HoldingRegisters
import net.dravilia.solarman.core.modbus.ReadFunctionCode.InputRegisters
import net.dravilia.solarman.core.modbus.appendCrc
import net.dravilia.solarman.core.modbus.buildReadRequest
import net.dravilia.solarman.core.modbus.crc16Modbus
import net.dravilia.solarman.core.modbus.parseReadResponse
import net.dravilia.solarman.core.modbus.verifyCrc
import net.dravilia.solarman.core.transport.V5FrameException
import net.dravilia.solarman.core.transport.buildV5Request
import net.dravilia.solarman.core.transport.parseV5Response
import net.dravilia.solarman.core.transport.readV5Frame
import net.dravilia.solarman.core.transport.stripAa55Prefix
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolRulesTest {
    @Test
    fun modbusRequestsAndRepliesAreChecked() {
        // 0x4B37 is the standard CRC-16/MODBUS check value for "123456789".
        assertEquals(0x4B37, crc16Modbus("123456789".toByteArray()))
        val request = buildReadRequest(1, HoldingRegisters, 0x1403, 44)
        // The request is unit, function code 3, start 0x1403 big-endian and count 44, followed by
        // the two CRC bytes.
        assertArrayEquals(byteArrayOf(1, 3, 0x14, 0x03, 0, 44), request.copyOf(6))
        assertTrue(verifyCrc(request))
        // 126 words is past the Modbus limit of 125 per read, so building the request throws.
        assertThrows(ModbusException::class.java) { buildReadRequest(1, HoldingRegisters, 0, 126) }

        // 300 goes on the wire as 0x01 0x2C, and 0xFFFE comes back unsigned.
        val reply = modbusReply(1, intArrayOf(300, 0xFFFE))
        assertArrayEquals(intArrayOf(300, 0xFFFE), parseReadResponse(reply, 1, HoldingRegisters, 2))
        fun rejects(frame: ByteArray, unit: Int = 1, words: Int? = 2) =
            assertThrows(ModbusException::class.java) { parseReadResponse(frame, unit, HoldingRegisters, words) }
        // Function code 0x83 is 0x80|3, an exception reply; its code 2 is exposed as
        // exceptionCode.
        assertEquals(2, rejects(appendCrc(byteArrayOf(1, 0x83.toByte(), 2))).exceptionCode)
        assertTrue(rejects(reply, unit = 2).message!!.contains("unit"))
        // A byte count of 3 is odd, so it cannot hold whole 16-bit words.
        assertTrue(rejects(appendCrc(byteArrayOf(1, 3, 3, 0, 1, 2))).message!!.contains("byte count"))
        // Expecting 3 words but getting 2 means the reply belongs to another request.
        assertTrue(rejects(reply, words = 3).message!!.contains("cross-talk"))
        assertTrue(rejects(reply.copyOf().also { it[3] = 9 }).message!!.contains("CRC"))
        // Function code 4 does not match the holding-register request, even though its CRC is
        // valid.
        assertTrue(rejects(appendCrc(byteArrayOf(1, 4, 2, 0, 1))).message!!.contains("function code"))
    }

    @Test
    fun v5FramesAreBuiltParsedAndReadWhole() {
        // 36 bytes = 11 header + 15 request prefix + 8 RTU bytes + checksum and end. The length
        // byte 23 is 15 + 8.
        val request = buildV5Request(2712345678L, 7, buildReadRequest(1, HoldingRegisters, 0, 1))
        assertEquals(36, request.size)
        assertEquals(23, request[1].toInt())
        // Control code 0x4510 low byte first, then sequence 7 little-endian.
        assertArrayEquals(byteArrayOf(0x10, 0x45, 7, 0), request.copyOfRange(3, 7))
        assertEquals(0x15.toByte(), request.last())

        val modbus = modbusReply(1, intArrayOf(42))
        val response = v5Response(7, 2712345678L, modbus)
        val parsed = parseV5Response(response)
        assertEquals(7, parsed.sequence)
        assertEquals(2712345678L, parsed.loggerSerial)
        assertArrayEquals(modbus, parsed.modbusFrame)
        fun rejects(frame: ByteArray) = assertThrows(V5FrameException::class.java) { parseV5Response(frame) }.message!!
        // Byte 12 lies inside the payload, so only the checksum can catch the change.
        assertTrue(rejects(response.copyOf().also { it[12]++ }).contains("checksum"))
        assertTrue(rejects(response.copyOf().also { it[0] = 0 }).contains("start"))
        assertTrue(rejects(response.copyOf().also { it[it.size - 1] = 0 }).contains("end"))
        // 26 bytes cannot hold the header, the response prefix and the trailer.
        assertTrue(rejects(response.copyOf(26)).contains("too short"))

        // The stream reader takes exactly one frame, however the bytes arrive.
        assertArrayEquals(response, readV5Frame(ByteArrayInputStream(response + request)))
        // A frame cut off after 30 bytes ends the stream early, which gives an I/O error instead
        // of a frame error.
        assertThrows(IOException::class.java) { readV5Frame(ByteArrayInputStream(response.copyOf(30))) }
        assertThrows(V5FrameException::class.java) { readV5Frame(ByteArrayInputStream(request.copyOf().also { it[0] = 0x5A })) }
        // Only three bytes are present, yet the result is a frame error. So a declared payload
        // length of 1 is rejected before any further read.
        assertThrows(V5FrameException::class.java) { readV5Frame(ByteArrayInputStream(byteArrayOf(0xA5.toByte(), 1, 0))) }

        // The two-byte prefix is removed when present; a frame without it comes back unchanged.
        assertArrayEquals(modbus, stripAa55Prefix(byteArrayOf(0xAA.toByte(), 0x55) + modbus))
        assertArrayEquals(modbus, stripAa55Prefix(modbus))
    }

    @Test
    fun registerValuesDecodeSignedWideAndAsciiWords() {
        val values = RegisterValues()
        // -2 is stored as its low 16 bits, 0xFFFE.
        values.setBlock(HoldingRegisters, 100, intArrayOf(-2, 0x0001, 0x0002, 0x8000, 0x0000, 0x5079, 0x6C6F, 0x6E00))
        assertEquals(0xFFFE, values.u16(HoldingRegisters, 100))
        assertEquals(-2, values.s16(HoldingRegisters, 100))
        // Two words combine high word first: 0x0001, 0x0002 gives 65538. 0x8000, 0x0000 gives
        // Int.MIN_VALUE as a signed value.
        assertEquals(65538L, values.u32(HoldingRegisters, 101))
        assertEquals(-2147483648L, values.s32(HoldingRegisters, 103))
        assertEquals("Pylon", values.asciiString(HoldingRegisters, 105, 3))
        // Any word missing from a multi-word read (here 108) makes the whole result null.
        assertNull(values.u32(HoldingRegisters, 107))
        assertNull(values.asciiString(HoldingRegisters, 106, 3))
        // A single all-zero word gives null, not a string.
        assertNull(values.asciiString(HoldingRegisters, 104, 1))
        // Input and holding registers are kept apart, so the block written above is absent here.
        assertFalse(values.has(InputRegisters, 100))
    }
}
