/*
 * Renders battery modules as a vertical stack of cards. ModuleStack orders the modules and emits
 * one ModuleCard each. A card's header row shows the title, voltage and temperature stats and an
 * optional delta badge, and a six-column grid of cell tiles sits below it. Each tile is tinted by
 * its deviation from the module mean via cellBackground, and it is outlined when it matches the
 * module's min or max voltage. Everything is computed from the arguments with no shared state, and
 * missing values render as a dash.
 */
package net.dravilia.solarman.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import net.dravilia.solarman.ui.theme.SolarmanTheme

/**
 * Deviations at or beyond this many millivolts get the full tint, and smaller ones scale linearly,
 * so a 15 mV deviation gives fraction 0.5.
 */
private const val FULL_CELL_COLOR_DEVIATION_MV = 30.0

/**
 * A light red (below the mean) or green (above the mean) tint based on a cell's deviation
 * from the module mean: up to ~65% of the shade at [FULL_CELL_COLOR_DEVIATION_MV] or more off,
 * only a hint near the mean.
 */
private fun cellBackground(voltage: Double?, mean: Double?): Color {
    val base = Color(0xFFF1F3F5)
    // Cells without a reading, and modules without a mean, stay on the untinted base.
    if (voltage == null || mean == null) return base
    // Inputs are volts, so multiplying by 1000 gives millivolts: 3.310 against a mean of 3.300 is
    // +10 mV.
    val deltaMv = (voltage - mean) * 1000
    // Clamped at 1, so 30 mV and 45 mV produce the same tint.
    val fraction = (abs(deltaMv) / FULL_CELL_COLOR_DEVIATION_MV)
        .coerceAtMost(1.0)
    // A zero deviation takes the green branch, but its fraction is 0, so lerp returns the base
    // unchanged.
    val shade = if (deltaMv < 0) Color(0xFFFA5252) else Color(0xFF40C057)
    // The blend is capped at 0.65: +10 mV gives 0.333 × 0.65 ≈ 0.217 of the way toward green.
    return lerp(base, shade, (fraction * 0.65).toFloat())
}

/**
 * Renders one card per battery module, highest index first.
 */
@Composable
fun ModuleStack(
    modules: List<ModuleView>,
    modifier: Modifier = Modifier,
) {
    // sortedByDescending returns a new stable-sorted list, so the caller's list is untouched and
    // equal indices keep their input order.
    val sorted = modules.sortedByDescending { it.index }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        sorted.forEach { module -> ModuleCard(module) }
    }
}

/**
 * Computes the delta colors once, only when a delta exists, and passes min, max and mean straight
 * through to the grid, which does not derive them itself.
 */
@Composable
fun ModuleCard(module: ModuleView) {
    val deltaColors = module.delta?.let { moduleDeltaColors(it) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the title absorb the leftover width, pushing the stats and badge
                // to the right edge.
                Text(
                    text = "Module ${module.index}",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Stat(label = "Voltage", value = module.voltage, unit = "V", decimals = 2)
                Stat(
                    label = "Temp",
                    value = module.temperature,
                    unit = "°C",
                    decimals = 1,
                    modifier = Modifier.padding(start = 12.dp),
                )
                // The badge is omitted when delta is null, but a null mean alone still shows it
                // with "Ø —".
                module.delta?.let { delta ->
                    DeltaBadge(
                        delta = delta,
                        mean = module.vmean,
                        colors = deltaColors,
                    )
                }
            }
            CellGrid(
                cells = module.cells,
                lowCellVoltage = module.vmin,
                highCellVoltage = module.vmax,
                meanVoltage = module.vmean,
            )
        }
    }
}

@Composable
private fun DeltaBadge(delta: Double, mean: Double?, colors: Pair<Color, Color>?) {
    // Only the first color of the pair is used, and without colors the badge falls back to the
    // theme outline.
    val (color, _) = colors ?: (MaterialTheme.colorScheme.outline to MaterialTheme.colorScheme.outline)
    // The padding before background is an outer gap, and the padding after it is inner spacing
    // inside the tinted rounded shape.
    Column(
        modifier = Modifier
            .padding(start = 12.dp)
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            text = mean?.let { "Ø %.3f V".format(it) } ?: "Ø —",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        )
        // toInt truncates toward zero, so 12.9 shows "12 mV" and -0.7 shows "0 mV".
        Text(
            text = "${delta.toInt()} mV",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = color,
        )
    }
}

@Composable
private fun Stat(
    label: String,
    value: Double?,
    unit: String,
    decimals: Int,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.End) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Builds the pattern from decimals, so 3.4567 with 2 becomes "3.46 V". String.format uses
        // the default locale, so the decimal separator can vary.
        Text(
            text = value?.let { "%.${decimals}f %s".format(it, unit) } ?: "—",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun CellGrid(
    cells: List<CellView>,
    lowCellVoltage: Double?,
    highCellVoltage: Double?,
    meanVoltage: Double?,
) {
    val columns = 6
    // Ceiling division: 16 cells gives (16 + 5) / 6 = 3 rows, and an empty list gives 0 rows.
    val rows = (cells.size + columns - 1) / columns
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(rows) { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(columns) { col ->
                    val index = row * columns + col
                    if (index < cells.size) {
                        CellTile(
                            cell = cells[index],
                            lowCellVoltage = lowCellVoltage,
                            highCellVoltage = highCellVoltage,
                            meanVoltage = meanVoltage,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // An empty weighted Box fills each unused slot so the last row's tiles
                        // keep the same width; 16 cells leave 4 tiles and 2 boxes.
                        Box(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun CellTile(
    cell: CellView,
    lowCellVoltage: Double?,
    highCellVoltage: Double?,
    meanVoltage: Double?,
    modifier: Modifier,
) {
    val tint = cellBackground(cell.voltage, meanVoltage)
    // The min ≠ max check keeps an all-equal module from outlining every cell. The comparison is
    // exact Double equality, so highlighting depends on vmin and vmax holding the very same values
    // as the cell voltages.
    val isBestOrWorst = cell.voltage != null &&
        lowCellVoltage != null && highCellVoltage != null &&
        lowCellVoltage != highCellVoltage &&
        (cell.voltage == lowCellVoltage || cell.voltage == highCellVoltage)
    val borderColor = if (isBestOrWorst) Color(0x59000000) else Color.Transparent

    // Clipping before background keeps the tint inside the rounded corners, and the border reuses
    // the same shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(tint)
            .border(1.dp, borderColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label color is fixed rather than taken from the theme, matching tile tints that are
        // fixed colors too.
        val labelColor = Color(0xFF1A1B1E)
        Text(
            text = cell.voltage?.let { "%.3f".format(it) } ?: "—",
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            color = labelColor,
        )
        // With two decimals, 24.5 shows "24.50°", and a missing temperature shows nothing rather
        // than the dash used for voltage.
        Text(
            text = cell.temperature?.let { "%.2f°".format(it) } ?: "",
            fontSize = 9.sp,
            color = labelColor.copy(alpha = 0.6f),
        )
    }
}

/**
 * Design-time preview only; wrapping the sample in SolarmanTheme lets the MaterialTheme colors and
 * typography resolve.
 */
@Preview(showBackground = true)
@Composable
private fun ModuleStackPreview() {
    SolarmanTheme {
        ModuleStackSamples.singleModule()
    }
}
