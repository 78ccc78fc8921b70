/*
 * Checks the in-memory history ring per device. It keeps only the newest capacity samples in time
 * order. Queries can be limited by a since bound, latest returns the last sample, and clearing a
 * device leaves the other devices alone.
 */
package net.dravilia.solarman.core

import net.dravilia.solarman.core.history.HistoryRange
import net.dravilia.solarman.core.history.InMemoryHistoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryRulesTest {
    @Test
    fun ringKeepsTheNewestSamplesInOrderAndFiltersBySince() {
        // Capacity 3 with five appends (times 10 to 50) keeps only 30, 40 and 50.
        val store = InMemoryHistoryStore(capacity = 3)
        (1..5).forEach { store.append("a", it * 10L, mapOf("soc" to it)) }
        // A device whose id starts with "a" checks that ids are matched exactly, not by prefix.
        store.append("ab", 99L, mapOf("soc" to 0))

        assertEquals(listOf(3, 4, 5), store.query("a", "soc").map { it.value })
        // sinceMs is inclusive: the sample at exactly 40 is returned.
        assertEquals(listOf(40L, 50L), store.query("a", "soc", HistoryRange(sinceMs = 40)).map { it.timeMs })
        assertEquals(5, store.latest("a").getValue("soc").value)

        // Only "a" is emptied; the sample for "ab" survives.
        store.clearDevice("a")
        assertTrue(store.query("a", "soc").isEmpty())
        assertEquals(1, store.query("ab", "soc").size)
    }
}
