/*
 * Maps a module's cell delta in millivolts to one of six health bands and turns that band into a
 * green or red accent pair for display.
 */
package net.dravilia.solarman.ui.modules

import androidx.compose.ui.graphics.Color

fun moduleDeltaHealth(deltaMv: Double): ModuleDeltaHealth =
    when {
      // Bands are checked in order, so 15.0 is ReallyGood and 15.01 is Good; NaN fails every test
      // and lands in Terrible.
      deltaMv < 11.0 -> ModuleDeltaHealth(ModuleDeltaRating.Great, isGood = true, weight = 65)
      deltaMv <= 15.0 -> ModuleDeltaHealth(ModuleDeltaRating.ReallyGood, isGood = true, weight = 45)
      deltaMv <= 20.0 -> ModuleDeltaHealth(ModuleDeltaRating.Good, isGood = true, weight = 25)
      deltaMv <= 30.0 -> ModuleDeltaHealth(ModuleDeltaRating.Bad, isGood = false, weight = 25)
      deltaMv <= 40.0 -> ModuleDeltaHealth(ModuleDeltaRating.ReallyBad, isGood = false, weight = 45)
      else -> ModuleDeltaHealth(ModuleDeltaRating.Terrible, isGood = false, weight = 65)
    }

/** Main green/red accent plus a soft same-hue halo (alpha scaled by its weight). */
fun moduleDeltaColors(deltaMv: Double): Pair<Color, Color> {
  val health = moduleDeltaHealth(deltaMv)
  val main = if (health.isGood) 0xFF2F9E44 else 0xFFE03131
  // Halo alpha is 0.8 × weight / 100, so weight 45 gives 0.36.
  return Color(main) to Color(main).copy(alpha = 0.8f * health.weight / 100f)
}
