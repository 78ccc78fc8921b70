package net.dravilia.solarman.core.replay

/**
 * One reconstructed Modbus read.
 *
 * @property line log line the read was reconstructed from.
 * @property sequence the read's sequence number.
 * @property functionCode Modbus function, if known.
 * @property start first register, if known.
 * @property count number of registers requested, if known.
 * @property words the register words read.
 * @property failure reason when the read did not complete; null on success.
 */
data class ReplayedRead(
    val line: Int,
    val sequence: Int,
    val functionCode: Int?,
    val start: Int?,
    val count: Int?,
    val words: List<Int>,
    val failure: String? = null
) {
    /**
     * Success depends only on failure being null; a read with empty words and no failure still
     * counts as successful.
     */
    val successful: Boolean get() = failure == null
}
