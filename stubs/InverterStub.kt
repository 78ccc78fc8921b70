/*
 * Stand-in for a GoodWe ET inverter (not app code). It answers Modbus RTU read requests over UDP
 * on 127.0.0.1 from a register table, each reply prefixed AA 55 as the inverter sends it.
 *
 *   InverterStubKt <port> <register table>
 */
package stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class InverterStub(private val table: RegisterTable, port: Int = 0) : Closeable {
    private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress())

    /** The bound port (a free one when constructed with 0). */
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "inverter-stub") {
            val buffer = ByteArray(1500)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                if (runCatching { socket.receive(packet) }.isFailure) break
                val reply = table.answer(buffer.copyOf(packet.length)) ?: continue
                val datagram = byteArrayOf(0xAA.toByte(), 0x55) + reply
                runCatching { socket.send(DatagramPacket(datagram, datagram.size, packet.socketAddress)) }
            }
        }
    }

    override fun close() = socket.close()
}

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: InverterStubKt <port> <register table>" }
    val stub = InverterStub(RegisterTable.load(args[1]), args[0].toInt())
    println("inverter stand-in: Modbus RTU over UDP on 127.0.0.1:${stub.port}")
    Thread.sleep(Long.MAX_VALUE)
}
