package net.dravilia.solarman.core.history

/** A single timestamped reading as returned by a [HistoryStore]. */
data class Sample(val timeMs: Long, val value: Any?)
