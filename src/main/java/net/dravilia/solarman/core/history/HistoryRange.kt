package net.dravilia.solarman.core.history

/** Optional lower bound for [HistoryStore.query]. */
data class HistoryRange(val sinceMs: Long? = null)
