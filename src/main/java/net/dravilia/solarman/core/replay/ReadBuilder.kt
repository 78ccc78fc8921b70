/*
 * Mutable record of one read: each Seen flag is stored apart from its nullable value, and every
 * field except sequence can change.
 */
package net.dravilia.solarman.core.replay

/**
 * Its ByteArray fields make the generated equals and hashCode compare those arrays by reference.
 */
internal data class ReadBuilder(
    val sequence: Int,
    var line: Int,
    var txSeen: Boolean = false,
    var unitId: Int? = null,
    var functionCode: Int? = null,
    var start: Int? = null,
    var count: Int? = null,
    var v5Seen: Boolean = false,
    var v5Modbus: ByteArray? = null,
    var modbusSeen: Boolean = false,
    var loggedModbus: ByteArray? = null,
    var modbusLine: Int? = null,
    var outcome: ReadOutcome? = null,
    var outcomeLine: Int? = null,
    var recordedFailure: String? = null,
)
