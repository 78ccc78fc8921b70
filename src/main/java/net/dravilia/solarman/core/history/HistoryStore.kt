package net.dravilia.solarman.core.history

/**
 * Abstraction over the history backing store. Retention / pruning is the implementation's concern.
 */
interface HistoryStore {
    /** Appends one sample batch for [deviceId]. */
    fun append(deviceId: String, timeMs: Long, samples: Map<String, Any?>)

    /** Removes all history for [deviceId]. */
    fun clearDevice(deviceId: String)

    /** The most recent sample per sensor for [deviceId]; empty if nothing has been recorded. */
    fun latest(deviceId: String): Map<String, Sample>

    /** Samples of [sensorKey] for [deviceId] within [range], oldest first. Empty if unknown. */
    fun query(deviceId: String, sensorKey: String, range: HistoryRange = HistoryRange()): List<Sample>
}
