package net.dravilia.solarman.core.transport

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.dravilia.solarman.core.logger.Log
import net.dravilia.solarman.core.logger.currentPassId
import net.dravilia.solarman.core.logger.escapeLogTagComponent
import net.dravilia.solarman.core.logger.toHex
import net.dravilia.solarman.core.modbus.ModbusException
import net.dravilia.solarman.core.modbus.ReadFunctionCode
import net.dravilia.solarman.core.modbus.buildReadRequest
import net.dravilia.solarman.core.modbus.parseReadResponse

/** Strips a leading `AA 55` marker from the datagram, if present. */
fun stripAa55Prefix(datagram: ByteArray): ByteArray {
    // Without the AA 55 marker the datagram is passed through unchanged, so the parser sees
    // whatever the logger sent; a one-byte datagram is never stripped.
    return if (datagram.size >= 2 && datagram[0] == 0xAA.toByte() && datagram[1] == 0x55.toByte()) {
        // Returns a new array two bytes shorter, e.g. 10 bytes in gives 8 bytes out.
        datagram.copyOfRange(2, datagram.size)
    } else {
        datagram
    }
}

/**
 * ModbusTransport over UDP/IP to a GoodWe logger, using `DatagramSocket` + coroutines.
 *
 * Semantics:
 *  - One outstanding request at a time (mutex).
 *  - On timeout / non-Modbus response, retry on the same socket; on any other I/O error,
 *    close the socket and stop retrying.
 *  - `attemptTimeoutMs` is per-attempt; total per-read budget = `attemptTimeoutMs * retries`.
 *  - After exhausting retries, the socket is closed and [ConnectionException] is thrown; the
 *    next read opens a fresh socket.
 *
 * Each [read] is wrapped in a trace-logged request/response pair so a
 * failing poll can be diagnosed from logcat alone (host:port, fc/start/count,
 * timing, retry attempt).
 */
class GoodweUdpConnection(
    private val host: String,
    private val port: Int = 8899,
    private val attemptTimeoutMs: Int = 1000,
    private val retries: Int = 3,
) : ModbusTransport {

    private var socket: DatagramSocket? = null
    private val mutex = Mutex()

    /** Pre-built so we don't re-resolve every attempt. */
    private val target = InetSocketAddress(host, port)

    private val tag = "GoodweUdp[${escapeLogTagComponent(host)}:$port]"

    val connected: Boolean
        get() = socket?.isClosed == false

    private fun ensureSocket(): DatagramSocket {
        // A closed socket is replaced rather than reused.
        socket?.let { if (!it.isClosed) return it }
        Log.i(tag, "opening UDP socket (attemptTimeout=${attemptTimeoutMs}ms, retries=$retries)")
        // soTimeout makes each receive throw SocketTimeoutException after attemptTimeoutMs, which
        // drives the retry loop.
        val s = DatagramSocket().apply { soTimeout = attemptTimeoutMs }
        socket = s
        return s
    }

    override suspend fun read(unitId: Int, fc: ReadFunctionCode, start: Int, count: Int): IntArray =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val s = ensureSocket()
                val passId = currentPassId()
                val req = buildReadRequest(unitId, fc, start, count)

                val startMs = System.currentTimeMillis()
                var lastErr: Throwable? = null

                // Every exit from this loop without a result falls through to the failure path
                // below, so at most `retries` requests go out per read, e.g. 3 attempts of 1000ms
                // give about 3s worst case.
                attemptLoop@ for (attempt in 1..retries) {
                    try {
                        Log.t(tag, "tx pass=$passId attempt=$attempt unit=$unitId fc=${fc.code} start=$start count=$count rtu=${req.size}B hex=${req.toHex()}")

                        val outPkt = DatagramPacket(req, req.size, target)
                        s.send(outPkt)

                        // A single receive returns one whole datagram of up to 1500 bytes.
                        val rxBuf = ByteArray(1500)
                        val rxPkt = DatagramPacket(rxBuf, rxBuf.size)
                        s.receive(rxPkt)

                        // Only the bytes actually received are kept; the rest of the 1500-byte
                        // buffer is discarded.
                        val datagram = rxBuf.copyOf(rxPkt.length)
                        Log.t(tag, "rx pass=$passId attempt=$attempt rtu=${datagram.size}B hex=${datagram.toHex()}")

                        val pdu = stripAa55Prefix(datagram)
                        val result = parseReadResponse(pdu, unitId, fc, count)
                        val elapsed = System.currentTimeMillis() - startMs
                        Log.d(tag, "read ok pass=$passId attempt=$attempt fc=${fc.code} start=$start count=$count words=${result.size} took=${elapsed}ms")
                        return@withContext result
                    } catch (t: SocketTimeoutException) {
                        lastErr = t
                        Log.w(tag, "timeout pass=$passId attempt=$attempt/$retries (${attemptTimeoutMs}ms) — retrying")
                    } catch (t: ModbusException) {
                        lastErr = t
                        Log.w(tag, "bad response pass=$passId attempt=$attempt/$retries: ${t.message} — retrying")
                    } catch (t: IOException) {
                        lastErr = t
                        Log.w(tag, "I/O error pass=$passId attempt=$attempt/$retries: ${t::class.java.simpleName}: ${t.message}")
                        // Any I/O error other than a timeout stops the retries; the socket is
                        // dropped here so the next read opens a fresh one through ensureSocket.
                        closeQuietly()
                        break@attemptLoop
                    }
                }

                val elapsed = System.currentTimeMillis() - startMs
                Log.w(tag, "read failed pass=$passId after $retries attempt(s), ${elapsed}ms")
                // Closed even after timeouts only, so a failed read never leaves a socket behind.
                closeQuietly()
                throw ConnectionException(
                    "no valid reply after $retries attempt(s): ${lastErr?.message ?: "timeout"}",
                    lastErr,
                )
            }
        }

    override fun close() {
        if (socket != null) Log.i(tag, "closing socket")
        closeQuietly()
    }

    private fun closeQuietly() {
        // Errors from close are ignored so cleanup can never hide the error that caused it.
        socket?.let { runCatching { it.close() } }
        socket = null
    }
}
