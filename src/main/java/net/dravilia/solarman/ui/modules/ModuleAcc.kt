package net.dravilia.solarman.ui.modules

/** Mutable accumulator for one module while folding flat sensors. */
internal class ModuleAcc(
    var voltage: Double? = null,
    var temperature: Double? = null,
    var delta: Double? = null,
    val cells: HashMap<Int, CellAcc> = HashMap(),
)
