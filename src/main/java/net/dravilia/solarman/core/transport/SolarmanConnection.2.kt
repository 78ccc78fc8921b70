package net.dravilia.solarman.core.transport

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import net.dravilia.solarman.core.logger.Log
import net.dravilia.solarman.core.logger.currentPassId
import net.dravilia.solarman.core.logger.escapeLogTagComponent
import net.dravilia.solarman.core.logger.toHex
import net.dravilia.solarman.core.modbus.ModbusException
import net.dravilia.solarman.core.modbus.ReadFunctionCode
import net.dravilia.solarman.core.modbus.buildReadRequest
import net.dravilia.solarman.core.modbus.parseReadResponse

/**
 * One persistent Solarman data-collector session.
 *
 * ```
 * phone --TCP--> stick --Solarman V5 framing--> Modbus RTU frame --> response
 * ```
 *
 * Thread-safe: a [Mutex] serialises in-flight requests so the V5 sequence
 * increments monotonically and the response is matched to its request.
 * Implements [ModbusTransport] for the inverter client.
 */
class SolarmanConnection(
    private val host: String,
    private val port: Int,
    private val loggerSerial: Long,
    /** Per-request timeout. */
    private val requestTimeoutMs: Int = 5_000,
    /** TCP handshake timeout. */
    private val connectTimeoutMs: Int = 5_000,
) : ModbusTransport {

    private val mutex = Mutex()
    private var socket: Socket? = null
    private var sequence = 0

    private val tag = "Conn[${escapeLogTagComponent(host)}:$port]"

    val connected: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed } == true

    /**
     * Open the TCP socket if not already open. Idempotent — returns
     * immediately if already connected. Throws [ConnectionException] on
     * failure.
     */
    suspend fun connect(): Unit = withContext(Dispatchers.IO) {
        // A half-closed or never-connected socket counts as not connected and is replaced.
        if (connected) return@withContext
        Log.i(tag, "opening TCP socket (connectTimeout=${connectTimeoutMs}ms, requestTimeout=${requestTimeoutMs}ms)")
        val t0 = System.currentTimeMillis()
        val s = Socket()
        try {
            s.tcpNoDelay = true
            // Applies to every later read on this socket, so it is the per-request timeout
            // enforced inside readFully.
            s.soTimeout = requestTimeoutMs
            s.connect(InetSocketAddress(host, port), connectTimeoutMs)
        } catch (e: IOException) {
            // The unconnected socket is closed so a failed attempt holds no descriptor; the field
            // stays null.
            runCatching { s.close() }
            val dtMs = System.currentTimeMillis() - t0
            Log.w(tag, "connect failed after ${dtMs}ms: ${e.javaClass.simpleName}: ${e.message}")
            throw ConnectionException("connect to $host:$port failed: ${e.message}", e)
        }
        socket = s
        val dtMs = System.currentTimeMillis() - t0
        Log.i(tag, "connected in ${dtMs}ms")
    }

    /**
     * Send a Modbus read request encapsulated in V5 framing, parse the
     * response, and return the data registers. Timeouts, I/O, V5 framing
     * and Modbus protocol errors close the socket and surface as
     * [ConnectionException].
     */
    override suspend fun read(unitId: Int, fc: ReadFunctionCode, start: Int, count: Int): IntArray =
        mutex.withLock {
            // Runs under the mutex, so two callers cannot both open a socket; connect() itself is
            // not locked when called directly.
            if (!connected) connect()
            // Reached only if connect() returned without assigning a socket.
            val s = socket ?: throw ConnectionException("not connected")
            val tReq = System.currentTimeMillis()
            // Incremented before any I/O, so a failed request still consumes a number.
            val seq = nextSequence()
            val passId = currentPassId()

            try {
                withContext(Dispatchers.IO) {
                    val modbusReq = buildReadRequest(unitId, fc, start, count)
                    val v5Frame = buildV5Request(loggerSerial, seq, modbusReq)
                    Log.t(tag, "tx pass=$passId seq=$seq unit=$unitId fc=${fc.code} start=$start count=$count v5=${v5Frame.size}B hex=${v5Frame.toHex()}")

                    val out = s.getOutputStream()
                    out.write(v5Frame)
                    out.flush()

                    val input = s.getInputStream()
                    val v5Resp = readV5Frame(input)
                    Log.t(tag, "rx pass=$passId seq=$seq v5=${v5Resp.size}B hex=${v5Resp.toHex()}")

                    val parsed = parseV5Response(v5Resp)
                    Log.t(tag, "rx pass=$passId seq=$seq modbus=${parsed.modbusFrame.size}B hex=${parsed.modbusFrame.toHex()}")

                    val words = parseReadResponse(parsed.modbusFrame, unitId, fc, count)

                    val dtMs = System.currentTimeMillis() - tReq
                    Log.d(tag, "read ok pass=$passId seq=$seq fc=${fc.code} start=$start count=$count words=${words.size} took=${dtMs}ms")
                    words
                }
            } catch (e: SocketTimeoutException) {
                val dtMs = System.currentTimeMillis() - tReq
                Log.w(tag, "read timeout pass=$passId seq=$seq after ${dtMs}ms (configured ${requestTimeoutMs}ms)")
                // Any failure leaves unread or partial bytes on the stream, so the socket is
                // dropped and the next read() reconnects instead of matching a stale reply to a
                // new sequence.
                closeQuietly()
                throw ConnectionException("request timed out after ${requestTimeoutMs}ms", e)
            } catch (e: IOException) {
                val dtMs = System.currentTimeMillis() - tReq
                Log.w(tag, "read I/O error pass=$passId seq=$seq after ${dtMs}ms: ${e.javaClass.simpleName}: ${e.message}")
                closeQuietly()
                throw ConnectionException("socket I/O error: ${e.message}", e)
            } catch (e: V5FrameException) {
                val dtMs = System.currentTimeMillis() - tReq
                Log.w(tag, "V5 framing error pass=$passId seq=$seq after ${dtMs}ms: ${e.message}")
                closeQuietly()
                throw ConnectionException("V5 framing error: ${e.message}", e)
            } catch (e: ModbusException) {
                val dtMs = System.currentTimeMillis() - tReq
                Log.w(tag, "Modbus protocol error pass=$passId seq=$seq after ${dtMs}ms: ${e.message}")
                closeQuietly()
                throw ConnectionException("Modbus protocol error: ${e.message}", e)
            }
        }

    /**
     * Not guarded by the mutex, so it can race an in-flight read; that read then fails with an I/O
     * error and is wrapped as ConnectionException.
     */
    override fun close() {
        if (socket != null) Log.i(tag, "closing socket")
        closeQuietly()
    }

    private fun closeQuietly() {
        // Close errors are ignored because the socket is discarded either way.
        socket?.let { runCatching { it.close() } }
        socket = null
    }

    private fun nextSequence(): Int {
        // The 16-bit mask wraps 65535 back to 0, and the first value sent after construction is 1.
        sequence = (sequence + 1) and 0xFFFF
        return sequence
    }
}

/**
 * Read bytes until we have a complete V5 frame (header + length +
 * payload + CRC + end). Solarman V5 doesn't length-prefix the
 * payload, so we read in two phases: up to the length field, then
 * the remainder.
 */
internal fun readV5Frame(input: InputStream): ByteArray {
    // Phase 1: read at least 11 bytes (header through length byte) so we know how long the payload is.
    val first = ByteArray(11)
    readFully(input, first)
    // Checked before the length is trusted, so a misaligned stream is rejected instead of sizing a
    // buffer from arbitrary bytes.
    if (first[0] != 0xA5.toByte()) {
        throw V5FrameException("response does not start with A5 (got 0x%02x)".format(first[0].toInt() and 0xFF))
    }
    // Little-endian 16-bit length at offsets 5..6: bytes 0x1D 0x00 give 29. Infix shl binds looser
    // than and, so the high byte is masked before the shift.
    val payloadLen = (first[5].toInt() and 0xFF) or (first[6].toInt() and 0xFF shl 8)
    // Sanity: payloadLen must at least fit V5 metadata
    if (payloadLen < 18) {
        throw V5FrameException("V5 length $payloadLen too short for minimum payload")
    }
    // Total = 11 header + payloadLen payload + 2 checksum + 1 end = 11 + payloadLen + 3
    val total = 11 + payloadLen + 3
    // Never guarded above, so this is at most 65535 + 3 bytes; a hostile length still forces that
    // allocation and a blocking read.
    val rest = ByteArray(total - 11)
    readFully(input, rest)
    return first + rest
}

private fun readFully(input: InputStream, buf: ByteArray) {
    var read = 0
    while (read < buf.size) {
        // A zero return just loops again; only -1 (end of stream) ends the loop early, turning a
        // short frame into an IOException that read() maps to ConnectionException.
        val n = input.read(buf, read, buf.size - read)
        if (n < 0) throw IOException("stream closed after $read of ${buf.size} bytes")
        read += n
    }
}
