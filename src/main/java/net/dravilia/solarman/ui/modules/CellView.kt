package net.dravilia.solarman.ui.modules

/** One cell of a grouped module. */
data class CellView(
    val index: Int,
    val voltage: Double?,
    val temperature: Double?)
