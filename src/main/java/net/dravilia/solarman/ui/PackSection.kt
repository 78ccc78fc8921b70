/*
 * Lays out the battery pack part of the device detail list from a map of sensors by key. Each key
 * in PACK_KEYS that has a sensor becomes a card in a wrapping row, and keys with no sensor are
 * skipped. Below the row come the today and total charge and discharge cards, then a context line
 * built from the same map.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.dravilia.solarman.core.device.Sensor

@OptIn(ExperimentalLayoutApi::class)
class PackSection(
    private val byKey: Map<String, Sensor>,
    private val packPowerFlowStyle: PowerFlowStyle?,
) : DetailItem {
    @Composable
    override fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cards follow the order of PACK_KEYS, not the map's order.
                PACK_KEYS.forEach { key ->
                    byKey[key]?.let { sensor ->
                        // The state-of-charge card also shows state of health, when known.
                        val soh = if (key == "pack_soc") {
                            byKey["pack_soh"]?.let { "SOH " + formatValue(it) }
                        } else {
                            null
                        }
                        // Only power flow keys get the pack style, and every card gets null when
                        // packPowerFlowStyle is null.
                        val style = if (key in POWER_FLOW_KEYS) packPowerFlowStyle else null
                        Box(modifier = Modifier.widthIn160(), contentAlignment = Alignment.TopStart) {
                            PackCard(sensor, soh, style)
                        }
                    }
                }
            }
            // Any of these sensors missing from the map is passed as null.
            EnergyTodayCards(
                chgTodaySensor = byKey["pack_today_charge"],
                dischgTodaySensor = byKey["pack_today_discharge"],
                chgTotalSensor = byKey["pack_total_charge"],
                dischgTotalSensor = byKey["pack_total_discharge"],
            )
            PackContextLine(byKey)
        }
    }
}
