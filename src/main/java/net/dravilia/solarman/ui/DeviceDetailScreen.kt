/*
 * Renders one device's detail view in Compose from a DeviceDetail and its sensor list.
 * DeviceDetailScreen chooses one of three outcomes: a status message when there are no sensors,
 * the inverter flow screen when a grid_power sensor exists, or otherwise a LazyColumn for a
 * battery device. The screen owns the selected-tab index as a saveable MutableIntState and passes
 * the same state object down, so the tab row can write it and the list body reads it to pick
 * module cards or today's history. Pack cards take their tint and direction label from the sign of
 * pack_current. The formatting helpers at the end turn raw sensor values into display strings.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import kotlin.math.abs
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.device.Sensor
import net.dravilia.solarman.core.history.HistoryStore
import net.dravilia.solarman.core.manager.DeviceStatus
import net.dravilia.solarman.ui.flow.InverterFlowScreen
import net.dravilia.solarman.ui.modules.ModuleCard
import net.dravilia.solarman.ui.modules.ModuleView
import net.dravilia.solarman.ui.modules.parseModules
import net.dravilia.solarman.ui.theme.SolarmanTheme

/** Sensor keys that are pack-level (battery stack) aggregates. */
val PACK_KEYS = listOf("pack_soc", "pack_power", "pack_voltage", "pack_current")

/**
 * Pack sensors whose sign encodes charge/discharge direction (positive = charging).
 * SOC and voltage are excluded — they're not flows.
 */
val POWER_FLOW_KEYS = setOf("pack_power", "pack_current")

private val PaddingDefaults = PaddingValues(0.dp)

/**
 * Detail screen for one device: inverters get the power flow view; battery devices
 * get the pack-wide summary, a view switch, then either one card per battery module
 * or the today view.
 */
@Composable
fun DeviceDetailScreen(detail: DeviceDetail, modifier: Modifier = Modifier, store: HistoryStore? = null) {
    // With no sensors the message depends only on status; Error uses lastError and falls back to
    // "Device error" when that is null. The early return keeps the rest of the screen from running
    // on an empty list.
    if (detail.sensors.isEmpty()) {
        Box(modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            val message = when (detail.status) {
                DeviceStatus.Connecting, DeviceStatus.Idle -> "Waiting for first poll…"
                DeviceStatus.Paused -> "Paused — tap play to resume"
                DeviceStatus.Error -> detail.lastError ?: "Device error"
                DeviceStatus.Ok -> "No pack data yet"
            }
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }

    // associateBy keeps the last sensor for a repeated key, so later duplicates shadow earlier
    // ones in every lookup below.
    val mapped = detail.sensors.associateBy { it.key }

    // Inverter device → power flow visualization.
    if (mapped.containsKey("grid_power")) {
        // The key's presence alone routes here, even if its value is null, and the full sensor
        // list is passed rather than the map.
        InverterFlowScreen(detail.sensors, modifier)
        return
    }
    // Battery module count: prefer the device-reported count, fall back to the
    // number of parsed modules.
    val modules = parseModules(detail.sensors)
    // takeIf rejects zero and negatives, so a device reporting moduleCount 0 with three parsed
    // modules ends up with 3.
    val moduleCount = detail.moduleCount.takeIf { it > 0 } ?: modules.size

    // Direction comes from pack_current, not pack_power; it is null when that sensor is missing or
    // not numeric, and then cards show no direction label.
    val flowStyle = packPowerFlowStyle(mapped["pack_current"])

    // 0 = Current (module cards), 1 = Today (the history item). The index is kept in saved state,
    // so it survives rotation and process recreation. It must stay in step with the tab order in
    // DetailViewTabs.
    val view = rememberSaveable { mutableIntStateOf(0) }

    // The state object itself, not its current value, is passed so the tab item can change the
    // view.
    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = DeviceDetailListContent(detail, modules.map(::ModuleItem), mapped, flowStyle, view, store, moduleCount),
    )
}

/** The detail list's body: identity, pack summary, view tabs, then module cards or today's history. */
internal fun invokeLazyListContent(
    detail: DeviceDetail,
    items: List<DetailItem>,
    byKey: Map<String, Sensor>,
    packPowerFlowStyle: PowerFlowStyle?,
    selectedView: MutableIntState,
    historyStore: HistoryStore?,
    moduleCount: Int,
    scope: LazyListScope,
) = with(scope) {
    // A small top spacer so the first card does not sit flush against the top edge.
    item { Spacer(Modifier.height(4.dp)) }

    // Identity + mismatch warning.
    if (detail.identity != null || detail.identityMismatch !is IdentityMismatch.Unknown) {
        // The identity chip appears when an identity is known, or when the mismatch check reached
        // any result other than Unknown.
        item { with(IdentityChipItem(detail)) { Content() } }
    }

    // Pack-wide summary.
    item { with(PackSection(byKey, packPowerFlowStyle)) { Content() } }

    // The tab row item receives the same state object the branch below reads.
    item { with(DetailViewTabsItem(selectedView)) { Content() } }

    // Any index other than 0 falls into the history branch.
    if (selectedView.intValue == 0) {
        // With no parsed modules, the Current view shows neither a title nor cards, only the
        // summary and tabs.
        if (items.isNotEmpty()) {
            item { SectionTitle("Modules") }
            items(items) { with(it) { Content() } }
        }
    } else {
        // The history item receives the store even when it is null, together with the resolved
        // module count.
        item { with(HistoryItem(historyStore, detail, moduleCount)) { Content() } }
    }

    // The disclaimer closes the list in both views.
    item { BmsDisclaimer() }
}

/** One battery module's card in the detail list. */
private class ModuleItem(private val module: ModuleView) : DetailItem {
    /**
     * Adapts a parsed ModuleView to the list's DetailItem contract by delegating to ModuleCard.
     */
    @Composable
    override fun LazyItemScope.Content() = ModuleCard(module)
}

@Composable
private fun SectionTitle(text: String) {
    // Top padding separates the title from the card above it.
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 4.dp))
}

/** The readings are the battery management system's own; this app only shows them. */
@Composable
private fun BmsDisclaimer() {
    // Centred, muted, small type so it reads as a footnote rather than data.
    Text(
        "Values as reported by the battery's BMS, not measured by this app.",
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}

/**
 * widthIn(min = 160.dp) comes first, so the 48% fraction is coerced up to it: in a 300dp parent,
 * 0.48 gives 144dp, which is raised to 160dp.
 */
fun Modifier.widthIn160(): Modifier = widthIn(min = 160.dp).fillMaxWidth(0.48f)

/** Tabs switching between the current readings and the today view. */
@Composable
fun DetailViewTabs(
    selectedView: Int,
    onSelect: (Int) -> Unit,
) {
    // Tab indices 0 and 1 must match the convention used by the list body; onSelect receives the
    // index of the tapped tab.
    TabRow(selectedTabIndex = selectedView, modifier = Modifier.padding(top = 2.dp)) {
        Tab(selectedView == 0, onClick = { onSelect(0) }, text = { Text("Current") })
        Tab(selectedView == 1, onClick = { onSelect(1) }, text = { Text("Today") })
    }
}

/**
 * "Charged / discharged today" energy totals. Renders nothing when neither of the
 * today sensors reported a value.
 */
@Composable
fun EnergyTodayCards(
    chgTodaySensor: Sensor?,
    dischgTodaySensor: Sensor?,
    chgTotalSensor: Sensor?,
    dischgTotalSensor: Sensor?,
    modifier: Modifier = Modifier,
) {
    // The row is hidden only when both today values are null. If just one is present, the other
    // card still renders and shows a dash.
    if (chgTodaySensor?.value == null && dischgTodaySensor?.value == null) return
    // Read once here so both cards use the same theme choice for their accents.
    val dark = isSystemInDarkTheme()
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row width evenly between the two cards.
        EnergyCard(
            label = "Charged today",
            today = chgTodaySensor,
            total = chgTotalSensor,
            accent = chargeAccent(dark),
            modifier = Modifier.weight(1f),
        )
        EnergyCard(
            label = "Discharged today",
            today = dischgTodaySensor,
            total = dischgTotalSensor,
            accent = dischargeAccent(dark),
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun EnergyCard(
    label: String,
    today: Sensor?,
    total: Sensor?,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Card(modifier, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(16.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                formatEnergyKwh(today),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = accent,
            )
            // Only numeric totals are shown; a missing or non-numeric total hides the line instead
            // of printing a dash.
            val totalValue = (total?.value as? Number)?.toDouble()
            if (totalValue != null) {
                Text(
                    "${formatKwh(totalValue)} kWh total",
                    modifier = Modifier.padding(top = 3.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                )
            }
        }
    }
}

@Composable
fun PackContextLine(mapped: Map<String, Sensor>, modifier: Modifier = Modifier) {
    // Parts keep this order and each is added only when available. Cycle count needs a numeric
    // value, and the two limits need a non-null one. Temperature is added whenever its sensor
    // exists, so a null reading shows as "BMS —".
    val context = buildList {
        mapped["pack_cycle_count"]?.value?.formatCount()?.let { add("$it cycles") }
        mapped["pack_temperature"]?.let { add("BMS ${formatValue(it)}") }
        mapped["pack_charge_limit"]?.takeIf { it.value != null }?.let { add("≤${formatValue(it)} chg") }
        mapped["pack_discharge_limit"]?.takeIf { it.value != null }?.let { add("≤${formatValue(it)} dis") }
    }
    // Nothing is laid out when no context part is available.
    if (context.isEmpty()) return
    Text(
        context.joinToString("    ·    "),
        modifier.fillMaxWidth().padding(horizontal = 2.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        textAlign = TextAlign.End,
    )
}

@Composable
fun PackCard(
    sensor: Sensor,
    trailingText: String? = null,
    flowStyle: PowerFlowStyle? = null,
) {
    // Only Charging and Discharging are active; an Idle style still supplies its label but does
    // not tint the card.
    val active = flowStyle?.takeIf { it.active }
    // The card background moves 12% from surfaceVariant toward the accent.
    val containerColor = active
        ?.let { lerp(MaterialTheme.colorScheme.surfaceVariant, it.accent, 0.12f) }
        ?: MaterialTheme.colorScheme.surfaceVariant
    // An explicit trailing text wins over the flow label.
    val trailing = trailingText ?: flowStyle?.label
    // An explicit trailing text stays muted. A flow label takes the style's accent, which for Idle
    // is itself a muted colour.
    val trailingColor = when {
        trailingText != null -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        flowStyle != null -> flowStyle.accent
        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = containerColor)) {
        Column(Modifier.padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    sensor.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (trailing != null) {
                    Text(trailing, color = trailingColor, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The value takes the accent only while active; otherwise it uses the normal onSurface
            // colour.
            Text(
                formatValue(sensor),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Medium,
                color = active?.accent ?: MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Direction/colour for the pack current signal. Positive is charging, negative is
 * discharging; a small idle threshold keeps a near-zero reading neutral.
 */
@Composable
private fun packPowerFlowStyle(sensor: Sensor?): PowerFlowStyle? {
    // A missing or non-numeric reading returns null early, before the theme is read.
    val value = (sensor?.value as? Number)?.toDouble() ?: return null
    val dark = isSystemInDarkTheme()
    // With threshold 0.05, a preview current of -4.2 gives Discharging, 0.03 gives Idle, and
    // exactly 0.05 also gives Idle because the comparison is inclusive.
    return when (powerFlow(value, threshold = 0.05)) {
        PowerFlow.Charging -> PowerFlowStyle("Charging", chargeAccent(dark), active = true)
        PowerFlow.Discharging -> PowerFlowStyle("Discharging", dischargeAccent(dark), active = true)
        PowerFlow.Idle -> PowerFlowStyle("Idle", MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), active = false)
    }
}

/**
 * The idle check runs first, so the sign only matters once the magnitude exceeds the threshold.
 */
private fun powerFlow(value: Double, threshold: Double): PowerFlow = when {
    abs(value) <= threshold -> PowerFlow.Idle
    value > 0.0 -> PowerFlow.Charging
    else -> PowerFlow.Discharging
}

private fun chargeAccent(dark: Boolean): Color =
    if (dark) Color(0xFF81C784) else Color(0xFF2E7D32)

private fun dischargeAccent(dark: Boolean): Color =
    if (dark) Color(0xFFFFB74D) else Color(0xFFE65100)

/**
 * Render a sensor's value for display; numbers get their unit appended.
 * Whole numbers show no decimal point.
 */
fun formatValue(sensor: Sensor): String {
    // A null value shows as an em dash; a non-numeric value falls back to its toString with no
    // unit.
    val v = sensor.value ?: return "—"
    val num = (v as? Number)?.toDouble() ?: return v.toString()
    // 76.0 becomes "76" and -4.2 becomes "-4.20". "%.2f" uses the default locale, so the decimal
    // separator varies. Values outside the Long range fail the whole-number test and take the
    // decimal form.
    val text = if (num == num.toLong().toDouble()) num.toLong().toString() else "%.2f".format(num)
    return sensor.unit?.let { "$text $it" } ?: text
}

/**
 * Non-numeric or missing values show a dash with no unit, while numbers get " kWh" appended.
 */
private fun formatEnergyKwh(sensor: Sensor?): String =
    (sensor?.value as? Number)?.toDouble()?.let { "${formatKwh(it)} kWh" } ?: "—"

/** kWh amount without the unit: whole values with grouping, otherwise one decimal. */
private fun formatKwh(value: Double): String =
    if (value == value.toLong().toDouble()) integerFormat().format(value.toLong()) else "%.1f".format(value)

/**
 * The value is truncated toward zero, so 12.7 cycles shows as "12". Grouping follows the default
 * locale, for example "1,234" in US English.
 */
private fun Any.formatCount(): String? = (this as? Number)?.toDouble()?.let { integerFormat().format(it.toLong()) }

/**
 * A new instance is built on each call, so it always reflects the current default locale.
 */
private fun integerFormat(): NumberFormat = NumberFormat.getIntegerInstance()

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun DeviceDetailScreenPreview() {
    // The preview sample has no grid_power sensor, so it takes the battery path. Its moduleCount
    // of 1 matches the single module in the sensor list.
    SolarmanTheme {
        DeviceDetailScreen(
            DeviceDetail(
                id = "preview",
                alias = "Main pack",
                moduleCount = 1,
                status = DeviceStatus.Ok,
                lastSuccessAtMs = null,
                lastError = null,
                sensors = previewPackSensors(),
            ),
        )
    }
}

/** A small pack for the preview: SOC, voltage, current, power and one module. */
private fun previewPackSensors(): List<Sensor> = listOf(
    Sensor("pack_soc", "Pack SOC", 76.0, "%", "Pack"),
    Sensor("pack_voltage", "Pack Voltage", 53.2, "V", "Pack"),
    Sensor("pack_current", "Pack Current", -4.2, "A", "Pack"),
    Sensor("pack_power", "Pack Power", -223.0, "W", "Pack"),
    Sensor("module_0_voltage", "Module 0 Voltage", 53.2, "V", "Module 0"),
    Sensor("module_0_cell_0_voltage", "M0 Cell 1 V", 3.325, "V", "Module 0"),
)
