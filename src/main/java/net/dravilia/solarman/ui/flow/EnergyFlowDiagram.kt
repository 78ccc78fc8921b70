/*
 * Draws a live power-flow diagram: one sun per PV string, an optional summing junction, and grid,
 * house, battery and inverter nodes, each centred on a fractional anchor of a fixed-height canvas.
 * EnergyFlowDiagram turns the sensor readings into two lists. The first holds nodes, each an
 * anchor plus composable content. The second holds legs, each a source anchor, a destination
 * anchor, an active flag and a colour. A custom Layout places the nodes, while the drawBehind pass
 * turns each leg into a wire and moves dots along the active ones using one shared looping phase.
 * The remaining private composables and helpers render node contents and format numbers.
 */
package net.dravilia.solarman.ui.flow

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Minimum magnitude, in watts, for a leg to count as active; at or below it only the idle wire is
 * drawn. For example, a battery at -12 W stays idle while one at -20 W animates.
 */
private const val ACTIVE_THRESHOLD_W = 15.0

/**
 * Energy flow diagram. The inverter is the hub: solar strings merge into it
 * (via a summing junction when there are 2+), grid and battery connect
 * directly, and the house spur is tapped from the inverter output. Flow
 * direction comes only from the sensor signs.
 */
@Composable
fun EnergyFlowDiagram(
    pvStrings: List<PvString>,
    pvTotalW: Double?,
    gridW: Double?,          // - = importing, + = exporting
    houseW: Double?,
    batteryW: Double?,       // - = charging, + = discharging
    batterySoc: Double?,
    modifier: Modifier = Modifier,
    /** Per-phase grid power; null where a sensor is missing. */
    gridPhasesW: List<Double?> = emptyList(),
    /** Per-phase house consumption; null where a sensor is missing. */
    housePhasesW: List<Double?> = emptyList(),
) {
    // Colours follow the system dark-theme setting, read on each recomposition.
    val palette = FlowPalette(isSystemInDarkTheme())

    // The only animation in the component: one phase value in [0,1],
    // looping linearly.
    val transition = rememberInfiniteTransition(label = "flow")
    // Dot positions are taken modulo 1 below, so the Restart jump from 1 back to 0 leaves the set
    // of dot positions unchanged and the motion looks continuous.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )

    // A null reading counts as 0, which is not negative, so a missing grid or battery sensor is
    // shown as "export" / "discharging" with an idle leg.
    val gridImporting = (gridW ?: 0.0) < 0.0
    val batteryCharging = (batteryW ?: 0.0) < 0.0

    // Layout. Anchors are fractions of the canvas — nodes are centered on
    // them, wires connect them; the canvas is backdrop, the wires are
    // computed entirely in the draw pass.
    val inverterAnchor = Anchor(0.5f, 0.55f)
    val junctionAnchor = Anchor(0.5f, 0.35f)
    val gridAnchor = Anchor(0.12f, 0.55f)
    val houseAnchor = Anchor(0.88f, 0.55f)
    val batteryAnchor = Anchor(0.5f, 0.87f)
    val housePhasesAnchor = Anchor(0.69f, 0.42f)

    // An empty list falls back to a single array carrying the total;
    // otherwise every string gets a sun, in its natural order.
    val strings = if (pvStrings.isEmpty()) listOf(PvString(1, pvTotalW, null, null)) else pvStrings
    // Decides whether the junction node and its leg exist and whether sun captions read "MPPT n"
    // or "Solar".
    val multi = strings.size >= 2
    val pvAnchors = strings.indices.map { i ->
        val fx = if (strings.size == 1) 0.5f else i / (strings.size - 1f) * 0.74f + 0.13f
        Anchor(fx, 0.12f)
    }
    // With 2+ strings everything flows through the summing junction; with
    // one there is no junction and the sun points straight at the inverter.
    val pvDestination = if (multi) junctionAnchor else inverterAnchor
    // The house phase breakdown is added only when at least one phase reading is non-null.
    val housePhasesUsed = housePhasesW.any { it != null }

    // Order matters: Layout emits children in this order and pairs placeables[i] with nodes[i] by
    // index, and later children draw over earlier ones, so the inverter, added last, sits on top.
    val nodes = buildList {
        strings.forEachIndexed { i, s ->
            add(Node(pvAnchors[i]) { SunNode(s, palette, showMpptCaption = multi) })
        }
        if (multi) {
            add(Node(junctionAnchor) { JunctionNode(pvTotalW, palette) })
        }
        add(Node(gridAnchor) {
            FlowNode(
                icon = Icons.Filled.ElectricalServices,
                title = if (gridImporting) "Grid (import)" else "Grid (export)",
                watts = formatWatts(gridW?.let { abs(it) }),
                accent = if (gridImporting) palette.gridImport else palette.gridExport,
                phasesW = gridPhasesW,
            )
        })
        add(Node(houseAnchor) {
            FlowNode(
                icon = Icons.Filled.Home,
                title = "House",
                watts = formatWatts(houseW),
                accent = palette.house,
            )
        })
        if (housePhasesUsed) {
            add(Node(housePhasesAnchor) { PhaseBreakdown(housePhasesW, palette.house) })
        }
        add(Node(batteryAnchor) {
            FlowNode(
                icon = Icons.Filled.BatteryChargingFull,
                title = buildString {
                    // toInt truncates, so a state of charge of 87.9 shows as "87% · charging".
                    batterySoc?.let { append("${it.toInt()}% · ") }
                    append(if (batteryCharging) "charging" else "discharging")
                },
                watts = formatWatts(batteryW?.let { abs(it) }),
                accent = if (batteryCharging) palette.batteryCharge else palette.batteryDischarge,
            )
        })
        add(Node(inverterAnchor) {
            FlowNode(
                icon = Icons.Filled.Bolt,
                title = "Inverter",
                watts = null,
                accent = palette.inverter,
                emphasized = true,
            )
        })
    }

    // Legs — the inverter is the hub. source → destination, flow direction
    // comes only from the sensor values.
    val legs = buildList {
        // Each string leg is active on its own reading, so one idle string can sit next to an
        // animated one.
        strings.forEachIndexed { i, s ->
            add(Leg(pvAnchors[i], pvDestination, (s.watts ?: 0.0) > ACTIVE_THRESHOLD_W, palette.solar))
        }
        if (multi) {
            // The junction-to-inverter leg uses the reported pvTotalW, not the sum of the string
            // readings.
            add(Leg(junctionAnchor, inverterAnchor, (pvTotalW ?: 0.0) > ACTIVE_THRESHOLD_W, palette.solar))
        }
        val gridActive = abs(gridW ?: 0.0) > ACTIVE_THRESHOLD_W
        // Only the sign picks the direction; the leg is reversed rather than re-coloured on one
        // wire, so dots always travel from source to destination.
        if (gridImporting) {
            add(Leg(gridAnchor, inverterAnchor, gridActive, palette.gridImport))
        } else {
            add(Leg(inverterAnchor, gridAnchor, gridActive, palette.gridExport))
        }
        // The house leg always points away from the inverter and is active only for positive
        // consumption above the threshold.
        add(
            Leg(
                inverterAnchor,
                houseAnchor,
                (houseW ?: 0.0) > ACTIVE_THRESHOLD_W,
                palette.house,
            ),
        )
        val batteryActive = abs(batteryW ?: 0.0) > ACTIVE_THRESHOLD_W
        if (batteryCharging) {
            add(Leg(inverterAnchor, batteryAnchor, batteryActive, palette.batteryCharge))
        } else {
            add(Leg(batteryAnchor, inverterAnchor, batteryActive, palette.batteryDischarge))
        }
    }

    val idleColor = palette.idleLine

    // Nodes are composed children, while wires are painted behind them from the same anchor
    // fractions, so both stay aligned at any width.
    Layout(
        content = { nodes.forEach { it.content() } },
        modifier = modifier
            // Fixed height; the anchors are fractions of it.
            .height(380.dp)
            .drawBehind {
                val w = size.width
                val h = size.height
                // Pulls both wire ends 28 dp toward each other so lines start near a node's edge
                // instead of under its icon.
                val clearance = 28.dp.toPx() // the wire starts at a node edge, not its center
                val stroke = 3.dp.toPx()
                val dotRadius = 5.dp.toPx()
                val dotCount = 3 // equidistant trains of dots along each wire

                for (leg in legs) {
                    // Anchor fractions scale by the drawn size, matching the pixel positions the
                    // layout block computes for the node centres.
                    val from = Offset(leg.src.fx * w, leg.src.fy * h)
                    val to = Offset(leg.dst.fx * w, leg.dst.fy * h)
                    // For coincident anchors the direction is Offset.Zero, so no clearance is
                    // applied and the wire degenerates to a point.
                    val dir = (to - from).normalized()
                    val a = from + dir * clearance
                    val b = to - dir * clearance

                    // Wire-shaped idle silhouette, then the animated layer on top.
                    drawLine(idleColor, a, b, strokeWidth = stroke, cap = StrokeCap.Round)
                    // An active leg gets a translucent coloured line over the idle one, then the
                    // moving dots.
                    if (leg.active) {
                        drawLine(
                            leg.color.copy(alpha = 0.55f),
                            a,
                            b,
                            strokeWidth = stroke,
                            cap = StrokeCap.Round,
                        )
                        // Phase only shifts successive dots, not the phase of
                        // the transition. The cycle time does not depend on
                        // the power value.
                        for (i in 0 until dotCount) {
                            // Dots are spaced a third of the wire apart; at phase 0.8 they sit at
                            // t = 0.8, 0.133 and 0.467.
                            val t = (phase + i.toFloat() / dotCount) % 1f
                            drawCircle(leg.color, dotRadius, lerpOffset(a, b, t))
                        }
                    }
                }
            },
    ) { measurables, constraints ->
        val layoutWidth = constraints.maxWidth
        // The height comes from the 380 dp modifier; node positions scale with whatever width the
        // parent allows.
        val layoutHeight = constraints.maxHeight
        // Nodes are measured without constraints (their own wrap-content),
        // then centered on the anchor.
        val placeables = measurables.map { it.measure(Constraints()) }
        layout(layoutWidth, layoutHeight) {
            placeables.forEachIndexed { i, placeable ->
                val anchor = nodes[i].anchor
                placeable.place(
                    x = (anchor.fx * layoutWidth - placeable.width / 2f).roundToInt(),
                    y = (anchor.fy * layoutHeight - placeable.height / 2f).roundToInt(),
                )
            }
        }
    }
}

/** Sun node for one photovoltaic string. */
@Composable
private fun SunNode(string: PvString, palette: FlowPalette, showMpptCaption: Boolean) {
    // The sun icon carries "PV n" as its content description; the power, volts/amps and caption
    // lines follow below it.
    Column(
        modifier = Modifier.width(86.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconBubble(Icons.Filled.WbSunny, palette.solar, "PV ${string.index}")
        // A null string reading drops the power line entirely rather than showing a placeholder.
        formatWatts(string.watts)?.let {
            Text(
                it,
                color = palette.solar,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Detail joins whichever of volts and amps exist; 350.0 V and 6.84 A read "350 V · 6.8 A",
        // and the line is skipped when both are null.
        val volts = string.volts?.let { "${trim(it)} V" }
        val amps = string.amps?.let { "${trim(it)} A" }
        val detail = listOfNotNull(volts, amps).joinToString(" · ")
        if (detail.isNotEmpty()) {
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
        // The caption is an MPPT index only when there are several strings.
        Text(
            if (showMpptCaption) "MPPT ${string.index}" else "Solar",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Summing point: where 2+ MPPT strings merge before the inverter. */
@Composable
private fun JunctionNode(watts: Double?, palette: FlowPalette) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Surface(
            modifier = Modifier.size(16.dp),
            shape = CircleShape,
            color = palette.solar,
        ) {}
        // A null total falls back to "Σ 0 W".
        Text(
            "Σ ${formatWatts(watts) ?: "0 W"}",
            color = palette.solar,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Array",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Node = an icon in a bubble + a label below. */
@Composable
private fun FlowNode(
    icon: ImageVector,
    title: String,
    watts: String?,
    accent: Color,
    emphasized: Boolean = false,
    phasesW: List<Double?> = emptyList(),
) {
    Column(
        modifier = Modifier.width(110.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title doubles as the icon's content description.
        IconBubble(icon, accent, title, emphasized)
        if (watts != null) {
            Text(
                watts,
                color = accent,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
        )
        // L1/L2/L3 breakdown under the grid node.
        phasesW.forEachIndexed { i, w ->
            if (w != null) {
                Text(
                    "L${i + 1}  ${formatWatts(abs(w)) ?: "—"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Detail under the house node: consumption per phase. */
@Composable
private fun PhaseBreakdown(phasesW: List<Double?>, color: Color) {
    // Same per-phase formatting as the grid node, but in the house colour and left-aligned as a
    // separate node.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Null phases are skipped while the remaining labels keep their original L1/L2/L3
        // numbering.
        phasesW.forEachIndexed { i, w ->
            if (w != null) {
                Text(
                    "L${i + 1}  ${formatWatts(abs(w)) ?: "—"}",
                    color = color,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Accent bubble with an icon; an emphasized bubble is larger and filled. */
@Composable
private fun IconBubble(
    icon: ImageVector,
    accent: Color,
    title: String,
    emphasized: Boolean = false,
) {
    // An emphasized bubble is larger, filled with the solid accent and uses a white icon; others
    // use a 16% tint with an accent icon.
    val size = if (emphasized) 60.dp else 46.dp
    val iconSize = if (emphasized) 30.dp else 24.dp
    val bubbleColor = if (emphasized) accent else accent.copy(alpha = 0.16f)
    Surface(
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = bubbleColor,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(iconSize),
                tint = if (emphasized) Color.White else accent,
            )
        }
    }
}

/**
 * Values of at least 1000 in magnitude use two-decimal kilowatts; others are truncated to whole
 * watts. For example, 1234 → "1.23 kW", 999.9 → "999 W", -1500 → "-1.50 kW".
 */
private fun formatWatts(value: Double?): String? {
    if (value == null) return null
    return if (abs(value) >= 1000.0) {
        "%.2f kW".format(value / 1000.0)
    } else {
        "${value.toInt()} W"
    }
}

/**
 * Whole numbers print without decimals and others with one: 230.0 → "230", 230.46 → "230.5".
 */
private fun trim(v: Double): String = if (v == v.toLong().toDouble()) "${v.toLong()}" else "%.1f".format(v)

private fun Offset.normalized(): Offset {
    // Returns a unit vector; a zero-length vector maps to Offset.Zero instead of dividing by zero.
    val len = hypot(x.toDouble(), y.toDouble()).toFloat()
    return if (len == 0f) Offset.Zero else Offset(x / len, y / len)
}

/**
 * Linear interpolation between a and b: t = 0 gives a and t = 1 gives b, as the dot loop needs.
 */
private fun lerpOffset(a: Offset, b: Offset, t: Float): Offset =
    Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
