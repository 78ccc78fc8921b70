package net.dravilia.solarman.ui.flow

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.dravilia.solarman.core.device.Sensor

/** The inverter's detail: its sensors drawn onto the [EnergyFlowDiagram]. */
@Composable
fun InverterFlowScreen(sensors: List<Sensor>, modifier: Modifier = Modifier) {
    // Missing or non-numeric values map to null, and a key that appears twice keeps its last
    // value.
    val watts = sensors.associate { it.key to (it.value as? Number)?.toDouble() }
    // A string with neither voltage nor power is not connected and gets no sun.
    val strings = (1..4).map { PvString(it, watts["pv${it}_power"], watts["pv${it}_voltage"], watts["pv${it}_current"]) }
        .filter { (it.watts ?: 0.0) > 0.0 || (it.volts ?: 0.0) > 0.0 }
    // The phase lists always hold three entries, L1 to L3, each null when not reported.
    EnergyFlowDiagram(
        pvStrings = strings,
        pvTotalW = watts["pv_power"],
        gridW = watts["grid_power"],
        houseW = watts["house_power"],
        batteryW = watts["battery_power"],
        batterySoc = watts["battery_soc"],
        modifier = modifier.fillMaxWidth(),
        gridPhasesW = (1..3).map { watts["grid_l$it"] },
        housePhasesW = (1..3).map { watts["house_l$it"] },
    )
}
