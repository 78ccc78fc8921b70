/*
 * Holds one module's read-only totals, sorted cells and cell voltage statistics for display.
 */
package net.dravilia.solarman.ui.modules

data class ModuleView(
    val index: Int,
    val voltage: Double?,
    val temperature: Double?,
    val delta: Double?,
    val cells: List<CellView>,
    val vmin: Double?,
    val vmax: Double?,
    val vmean: Double?)
