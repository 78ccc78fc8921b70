package net.dravilia.solarman.core.transport

import net.dravilia.solarman.core.modbus.ReadFunctionCode

/**
 * Abstraction over "send one Modbus read request, get back a `IntArray`" so the higher
 * layers don't care whether the gateway speaks Solarman V5-over-TCP, bare Modbus RTU-over-UDP,
 * or anything else.
 */
interface ModbusTransport : AutoCloseable {
    /**
     * Issue one read and return the decoded 16-bit register values.
     */
    suspend fun read(
        unitId: Int,
        fc: ReadFunctionCode,
        start: Int,
        count: Int,
    ): IntArray
}
