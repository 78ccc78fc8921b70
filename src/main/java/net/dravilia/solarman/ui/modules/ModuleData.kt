/*
 * Turns flat sensor readings, keyed as module_N_voltage/temperature/delta or
 * module_N_cell_M_voltage/temperature, into a list of ModuleView sorted by module and cell index.
 * Each sensor is folded into mutable accumulators keyed by module index. These are then frozen
 * into views that carry cell voltage statistics. Keys matching neither pattern are ignored.
 */
package net.dravilia.solarman.ui.modules

import net.dravilia.solarman.core.device.Sensor

private val MODULE_RE = Regex("^module_(\\d+)_(voltage|temperature|delta)\$")

private val CELL_RE = Regex("^module_(\\d+)_cell_(\\d+)_(voltage|temperature)\$")

/**
 * Non-numeric values, null included, become null rather than failing.
 */
private fun num(v: Any?): Double? = (v as? Number)?.toDouble()

/**
 * Folds a frame's device sensors into a module tree sorted by module and cell
 * index; never mutates input.
 */
fun parseModules(sensors: List<Sensor>): List<ModuleView> {
  val modules = HashMap<Int, ModuleAcc>()

  // A module appears as soon as any of its keys is seen, even if only through a cell key.
  fun mod(i: Int): ModuleAcc = modules.getOrPut(i) { ModuleAcc() }

  for (s in sensors) {
    val moduleMatch = MODULE_RE.matchEntire(s.key)
    if (moduleMatch != null) {
      mod(moduleMatch.groupValues[1].toInt()).apply {
        when (moduleMatch.groupValues[2]) {
          "voltage" -> voltage = num(s.value)
          "temperature" -> temperature = num(s.value)
          "delta" -> delta = num(s.value)
        }
      }
      // Skips the cell pattern, since a module key can never also be a cell key.
      continue
    }
    CELL_RE.matchEntire(s.key)?.let { m ->
      val cells = mod(m.groupValues[1].toInt()).cells
      val key = m.groupValues[2].toInt()
      // A repeated key overwrites the earlier value, so the last sensor in the list wins.
      val cell = cells.getOrPut(key) { CellAcc(key) }
      val v = num(s.value)
      // The regex admits only voltage or temperature, so the else branch is temperature.
      if (m.groupValues[3] == "voltage") cell.voltage = v else cell.temperature = v
    }
  }

  return modules.entries
      .sortedBy { it.key }
      .map { (idx, acc) ->
        val cells = acc.cells.values.sortedBy { it.index }.map { CellView(it.index, it.voltage, it.temperature) }
        // Cells without voltage are left out of the stats; voltages 3.29, 3.30 and 3.32 give vmin
        // 3.29 and vmax 3.32.
        val volts = cells.mapNotNull { it.voltage }
        ModuleView(
            index = idx,
            voltage = acc.voltage,
            temperature = acc.temperature,
            delta = acc.delta,
            cells = cells,
            vmin = volts.minOrNull(),
            vmax = volts.maxOrNull(),
            vmean = if (volts.isEmpty()) null else volts.average(),
        )
      }
}
