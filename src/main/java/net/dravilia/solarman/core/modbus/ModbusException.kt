/*
 * Modbus failure; exceptionCode holds the device's exception code when the reply carried one.
 */
package net.dravilia.solarman.core.modbus

class ModbusException(message: String, val exceptionCode: Int? = null) : RuntimeException(message)
