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
 * Reads exactly one Solarman V5 frame from [input]: length-prefixed framing. All multi-byte
 * V5 lengths are little-endian.
 *
 * The `declaredLen + 13` formula adds the 11-byte header and the 2-byte checksum/end trailer
 * to the declared length to land on the on-wire total.
 *
 * Throws [V5FrameException] if the start byte is wrong or the declared length is implausibly
 * small. Propagates any IOException from the underlying stream.
 */
@Throws(IOException::class)
fun readV5Frame(input: InputStream): ByteArray {
    val head = ByteArray(3)
    readFully(input, head, 0, 3)
    if (head[0] != V5Frame.START) {
        throw V5FrameException("unexpected start byte 0x${(head[0].toInt() and 0xFF).toString(16)}")
    }
    // The length is little-endian: bytes 0x10 0x00 give 16.
    val declaredLen = (head[1].toInt() and 0xFF) or ((head[2].toInt() and 0xFF) shl 8)
    // Declared length 20 gives 33 bytes on the wire: 11 header, 20 declared, 2 trailer.
    val totalLen = declaredLen + 13
    // Any declared length under 14 is rejected before a buffer is allocated; the largest accepted
    // total is 65535 + 13.
    if (totalLen < V5Frame.MIN_FRAME_LEN) {
        throw V5FrameException("declared frame length $totalLen under the minimum ${V5Frame.MIN_FRAME_LEN}")
    }

    val out = ByteArray(totalLen)
    System.arraycopy(head, 0, out, 0, 3)
    // The three bytes already read are kept at the start, so the returned array is the whole frame
    // from the start byte.
    readFully(input, out, 3, totalLen - 3)
    return out
}

@Throws(IOException::class)
private fun readFully(input: InputStream, buffer: ByteArray, offset: Int, length: Int) {
    var read = 0
    while (read < length) {
        val n = input.read(buffer, offset + read, length - read)
        // A stream ending mid-frame is an error; a partial frame is never returned.
        if (n < 0) {
            throw IOException("socket closed mid-frame at offset ${offset + read} / ${offset + length}")
        }
        read += n
    }
}
