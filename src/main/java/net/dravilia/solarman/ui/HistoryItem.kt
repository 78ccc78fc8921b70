/*
 * Shows a device's history as one lazy list item, or a plain notice when no history store was
 * supplied.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.dravilia.solarman.core.history.HistoryStore
import net.dravilia.solarman.ui.history.DeviceHistoryScreen

class HistoryItem(
    private val historyStore: HistoryStore?,
    private val detail: DeviceDetail,
    private val moduleCount: Int,
) : DetailItem {
    @Composable
    override fun LazyItemScope.Content() {
        // A null store means history can't be read, so muted placeholder text with vertical
        // padding takes the item's place.
        if (historyStore == null) {
            Text(
                "History unavailable",
                modifier = Modifier.padding(vertical = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The private val historyStore is smart-cast to non-null here; the device id and last
            // successful update time come from the detail.
            DeviceHistoryScreen(
                device = detail.id,
                moduleCount = moduleCount,
                lastUpdatedMs = detail.lastSuccessAtMs,
                historyStore = historyStore,
            )
        }
    }
}
