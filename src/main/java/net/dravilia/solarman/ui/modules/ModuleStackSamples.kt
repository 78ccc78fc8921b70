/*
 * Holds a preview sample that renders ModuleStack with one hand-built module of 30 cells. The
 * statistics are typed in rather than computed by parseModules, so they must be kept in step with
 * the cell list by hand.
 */
package net.dravilia.solarman.ui.modules

import androidx.compose.runtime.Composable

/** Sample stack: a single module with 30 cells. */
internal object ModuleStackSamples {
  /**
   * This is a composable lambda and not a function, so it can be handed wherever composable
   * content is expected.
   */
  val singleModule: @Composable () -> Unit = {
    ModuleStack(
        modules =
            listOf(
                ModuleView(
                    index = 0,
                    voltage = 99.0,
                    temperature = 25.5,
                    delta = 30.0, // 30 mV → Bad: soft red accents
                    cells =
                        (0..29).map { i ->
                          CellView(
                              index = i,
                              voltage =
                                  when (i) {
                                    // Cells 5 and 10 are the only outliers, which yields the
                                    // stated vmin 3.29 and vmax 3.32; temperatures rise from 25.25
                                    // to 25.54.
                                    5 -> 3.32
                                    10 -> 3.29
                                    else -> 3.30
                                  },
                              temperature = 25.25 + i * 0.01,
                          )
                        },
                    vmin = 3.29,
                    vmax = 3.32,
                    vmean = 3.30,
                )))
  }
}
