/*
 * Reads today's history for one device and draws each series that has numeric samples as a small
 * line chart. Samples whose value is not a Number are dropped, and series left empty get no chart.
 * The query runs inside remember, so ordinary recompositions reuse the result.
 */
package net.dravilia.solarman.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Calendar
import net.dravilia.solarman.core.history.HistoryRange
import net.dravilia.solarman.core.history.HistoryStore
import net.dravilia.solarman.ui.PACK_KEYS

/**
 * The detail's "Today" tab: one line chart per pack series and per module's cell delta, from
 * today's samples in [historyStore]. Re-read whenever [lastUpdatedMs] changes.
 */
@Composable
fun DeviceHistoryScreen(device: String, moduleCount: Int, lastUpdatedMs: Long?, historyStore: HistoryStore) {
    // A change to any of these keys reruns the history query, synchronously during composition.
    val series = remember(device, moduleCount, lastUpdatedMs) {
        // Gives the start of the current day in the default time zone.
        val midnight = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // PACK_KEYS comes first, then one delta key per module: with moduleCount 2 the list ends
        // in module_0_delta and module_1_delta.
        val keys = PACK_KEYS + (0 until moduleCount).map { "module_${it}_delta" }
        keys.associateWith { key ->
            historyStore.query(device, key, HistoryRange(sinceMs = midnight))
                .mapNotNull { sample -> (sample.value as? Number)?.let { sample.timeMs to it.toDouble() } }
        }.filterValues { it.isNotEmpty() }
    }
    if (series.isEmpty()) {
        Text(
            "No readings yet today",
            modifier = Modifier.padding(vertical = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        series.forEach { (key, points) -> LineChart(key, points, MaterialTheme.colorScheme.primary) }
    }
}

/** A titled polyline of [points] (time, value), scaled to their own range. */
@Composable
private fun LineChart(title: String, points: List<Pair<Long, Double>>, color: Color) {
    Column {
        // The points list is never empty here, because empty series were filtered out before
        // LineChart is called.
        Text("$title  ${points.last().second}", style = MaterialTheme.typography.labelMedium)
        Canvas(Modifier.fillMaxWidth().height(80.dp)) {
            val t0 = points.first().first
            // A single sample gives a span of 0. The span is clamped to 1 ms so the division stays
            // finite, and the point sits at x = 0.
            val tSpan = (points.last().first - t0).coerceAtLeast(1L).toFloat()
            val low = points.minOf { it.second }
            // A flat series gets a span of 1 and draws along the bottom edge. For values from 3.30
            // to 3.32 the span is 0.02.
            val vSpan = (points.maxOf { it.second } - low).takeIf { it > 0.0 } ?: 1.0
            // Canvas y grows downward, so the lowest value maps to size.height and the highest to
            // 0.
            val offsets = points.map { (t, v) ->
                Offset((t - t0) / tSpan * size.width, size.height - ((v - low) / vSpan).toFloat() * size.height)
            }
            // Only consecutive points are joined, so a series with one sample draws no line.
            offsets.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = 2.dp.toPx()) }
        }
    }
}
