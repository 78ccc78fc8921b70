/*
 * Maps the two supported read function codes to their numbers; of() throws ModbusException for any
 * other code.
 */
package net.dravilia.solarman.core.modbus

enum class ReadFunctionCode(val code: Int) {
    HoldingRegisters(3),
    InputRegisters(4);

    companion object {
        fun of(code: Int): ReadFunctionCode = entries.firstOrNull { it.code == code }
            ?: throw ModbusException("unsupported function code 0x${code.toString(16)}")
    }
}
