package net.dravilia.solarman.ui.modules

/** Mutable accumulator while building one frame — internal only. */
internal class CellAcc(
    val index: Int,
    var voltage: Double? = null,
    var temperature: Double? = null)
