package net.dravilia.solarman.ui.modules

/** One rating per delta band. */
enum class ModuleDeltaRating {
  /**
   * Order runs from smallest to largest delta, matching the bands in moduleDeltaHealth.
   */
  Great,
  ReallyGood,
  Good,
  Bad,
  ReallyBad,
  Terrible,
}
