package net.dravilia.solarman.ui.modules

/**
 * Health rating for a module's cell delta (mV) — tight cell balance is good,
 * large spread is bad, each with graded intensity ([weight] 25/45/65, growing
 * with the distance from the good/bad boundary).
 */
data class ModuleDeltaHealth(val rating: ModuleDeltaRating, val isGood: Boolean, val weight: Int)
