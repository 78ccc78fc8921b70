/*
 * Renders the device list as a lazy column of cards, each showing the alias, a status dot with an
 * optional label, the pack SOC when known and the last error. Every action goes up as a callback
 * taking the device id, so the screen keeps no state of its own. The pause button's icon and
 * description follow the row's status alone.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.dravilia.solarman.core.manager.DeviceStatus

/** The configured devices, one card each: tap opens the detail, the buttons pause/resume and delete. */
@Composable
fun DeviceListScreen(
    devices: List<DeviceRow>,
    modifier: Modifier = Modifier,
    onDeviceClick: (String) -> Unit,
    onToggleRunning: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying by id keeps each card's composition tied to its device when rows are added,
        // removed or reordered. Ids must be unique, since LazyColumn rejects duplicate keys.
        items(devices, key = { it.id }) { row ->
            Card(Modifier.fillMaxWidth().clickable { onDeviceClick(row.id) }) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column whatever width the two icon buttons leave.
                    // Long aliases or errors then wrap instead of pushing the buttons off the
                    // card.
                    Column(Modifier.weight(1f)) {
                        Text(row.alias, style = MaterialTheme.typography.titleMedium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(statusColor(row.status)))
                            // When statusLabel gives null, only the coloured dot shows for the
                            // status.
                            statusLabel(row.status)?.let {
                                Text(it, Modifier.padding(start = 8.dp), color = statusColor(row.status))
                            }
                            row.packSocPercent?.let {
                                // toInt truncates rather than rounds, so 76.9 shows as "SOC 76 %".
                                Text("SOC ${it.toInt()} %", Modifier.padding(start = 12.dp))
                            }
                        }
                        row.lastError?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Only Paused counts here. Every other status, errors included, shows the
                    // pause action, and what toggling does is left to the callback.
                    val paused = row.status == DeviceStatus.Paused
                    IconButton(onClick = { onToggleRunning(row.id) }) {
                        Icon(
                            if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                            contentDescription = if (paused) "Resume polling" else "Pause polling",
                        )
                    }
                    // Deleting is only requested here. Any confirmation belongs to the caller of
                    // onDelete.
                    IconButton(onClick = { onDelete(row.id) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete")
                    }
                }
            }
        }
    }
}
