package net.dravilia.solarman.core.history

/**
 * Minimal in-RAM [HistoryStore]. Keeps a bounded ring of the most recent
 * [capacity] samples **per sensor per device**. Nothing is persisted. Thread-safe.
 */
class InMemoryHistoryStore(private val capacity: Int = 4096) : HistoryStore {

    /**
     * Slots are only written by append and never cleared, so a ring with size > 0 has no null in
     * its valid range.
     */
    private class Ring(capacity: Int) {
        val buf = arrayOfNulls<Sample>(capacity)
        var head = 0   // next write index
        var size = 0   // valid entries
    }

    private val series = HashMap<String, Ring>() // key: "<deviceId> <sensorKey>"

    @Synchronized
    override fun append(deviceId: String, timeMs: Long, samples: Map<String, Any?>) {
        for ((key, value) in samples) {
            val k = seriesKey(deviceId, key)
            val ring = series.getOrPut(k) { Ring(capacity) }
            ring.buf[ring.head] = Sample(timeMs, value)
            // Wraps the write index; with capacity 4 and head 3 the next write goes to slot 0,
            // overwriting the oldest sample.
            ring.head = (ring.head + 1) % capacity
            if (ring.size < capacity) ring.size++
        }
    }

    @Synchronized
    override fun query(deviceId: String, sensorKey: String, range: HistoryRange): List<Sample> {
        val ring = series[seriesKey(deviceId, sensorKey)] ?: return emptyList()
        if (ring.size == 0) return emptyList()
        val out = ArrayList<Sample>(ring.size)
        // Oldest entry sits at `head` once the ring has wrapped, else at index 0.
        val start = (ring.head - ring.size + capacity) % capacity
        for (i in 0 until ring.size) {
            val s = ring.buf[(start + i) % capacity] ?: continue
            // Filtering is linear and does not assume timestamps increase, so out-of-order appends
            // are still honoured by value.
            if (range.sinceMs == null || s.timeMs >= range.sinceMs) out.add(s)
        }
        return out
    }

    @Synchronized
    override fun latest(deviceId: String): Map<String, Sample> {
        // The trailing space stops device "a" from matching keys of device "ab"; a deviceId that
        // itself contains a space can still collide.
        val prefix = "$deviceId "
        val out = HashMap<String, Sample>()
        for ((k, ring) in series) {
            if (!k.startsWith(prefix) || ring.size == 0) continue
            // The newest entry sits just behind head, wrapping to capacity - 1 when head is 0.
            val last = ring.buf[(ring.head - 1 + capacity) % capacity] ?: continue
            out[k.substring(prefix.length)] = last
        }
        return out
    }

    @Synchronized
    override fun clearDevice(deviceId: String) {
        val prefix = "$deviceId "
        // Removing through the keys view drops the whole ring, so a later append starts a fresh,
        // empty ring.
        series.keys.removeAll { it.startsWith(prefix) }
    }

    private fun seriesKey(deviceId: String, sensorKey: String): String = "$deviceId $sensorKey"
}
