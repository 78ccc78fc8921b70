package net.dravilia.solarman.core.transport

/**
 * A parsed response: the frame [sequence], the [loggerSerial] and the embedded [modbusFrame].
 */
data class V5ParseResult(
    val sequence: Int,
    val loggerSerial: Long,
    val modbusFrame: ByteArray,
) {
    // Compares the frame by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        // Identical instances short-circuit before the array comparison.
        if (this === other) return true
        if (other !is V5ParseResult) return false
        return sequence == other.sequence &&
            loggerSerial == other.loggerSerial &&
            modbusFrame.contentEquals(other.modbusFrame)
    }

    /**
     * Mixes the same fields equals compares, so frames with equal bytes hash alike.
     */
    override fun hashCode(): Int = (sequence * 31 + loggerSerial.hashCode()) * 31 + modbusFrame.contentHashCode()
}
