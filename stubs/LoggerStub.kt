/*
 * Stand-in for a Solarman data-logger stick with a battery behind it (not app code). It speaks
 * Solarman V5 over TCP on 127.0.0.1: each request frame carrying this logger's serial and a Modbus
 * RTU read is answered from a register table, inside a V5 response frame.
 *
 *   LoggerStubKt <port> <logger serial> <register table>
 */
package stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import net.dravilia.solarman.core.transport.readV5Frame

class LoggerStub(private val serial: Long, private val table: RegisterTable, port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    /** The bound port (a free one when constructed with 0). */
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "logger-stub") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        clients += it
        while (true) {
            val request = runCatching { readV5Frame(it.getInputStream()) }.getOrNull() ?: return
            respond(request)?.let { frame -> it.getOutputStream().apply { write(frame); flush() } }
        }
    }

    /** The V5 response to one request frame; null (no answer) for a bad frame or another serial. */
    private fun respond(request: ByteArray): ByteArray? {
        val size = request.size
        if (request[size - 1] != END || request[size - 2] != checksum(request)) return null
        if (le(request, 3, 2) != CONTROL_REQUEST.toLong() || le(request, 7, 4) != serial) return null
        val modbus = table.answer(request.copyOfRange(HEADER + REQUEST_PREFIX, size - 2)) ?: return null
        val payloadLength = RESPONSE_PREFIX + modbus.size
        val frame = ByteArray(HEADER + payloadLength + 2)
        frame[0] = START
        frame[1] = payloadLength.toByte()
        frame[2] = (payloadLength ushr 8).toByte()
        frame[3] = CONTROL_RESPONSE.toByte()
        frame[4] = (CONTROL_RESPONSE ushr 8).toByte()
        request.copyInto(frame, 5, 5, HEADER) // sequence and logger serial, as requested
        frame[HEADER] = 0x02 // frame type
        frame[HEADER + 1] = 0x01 // status: ok; the three time counters that follow stay 0
        modbus.copyInto(frame, HEADER + RESPONSE_PREFIX)
        frame[frame.size - 2] = checksum(frame)
        frame[frame.size - 1] = END
        return frame
    }

    /** Low byte of the sum of every byte between the start byte and the checksum slot. */
    private fun checksum(frame: ByteArray): Byte =
        (1 until frame.size - 2).sumOf { frame[it].toInt() and 0xFF }.toByte()

    private fun le(bytes: ByteArray, at: Int, length: Int): Long =
        (0 until length).fold(0L) { value, i -> value or ((bytes[at + i].toLong() and 0xFF) shl (8 * i)) }

    /** Stops listening and drops every open connection, as a stick that goes off the network. */
    override fun close() {
        server.close()
        clients.forEach(Socket::close)
    }

    private companion object {
        const val START: Byte = 0xA5.toByte()
        const val END: Byte = 0x15
        const val CONTROL_REQUEST = 0x4510
        const val CONTROL_RESPONSE = 0x1510
        const val HEADER = 11
        const val REQUEST_PREFIX = 15
        const val RESPONSE_PREFIX = 14
    }
}

fun main(args: Array<String>) {
    require(args.size == 3) { "usage: LoggerStubKt <port> <logger serial> <register table>" }
    val stub = LoggerStub(args[1].toLong(), RegisterTable.load(args[2]), args[0].toInt())
    println("logger stand-in: V5 on 127.0.0.1:${stub.port}, serial ${args[1]}")
    Thread.sleep(Long.MAX_VALUE)
}
