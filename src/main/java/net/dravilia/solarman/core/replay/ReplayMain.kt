/*
 * Replays a session log named by the single argument: its lines stream into replayLog, each pass
 * gets one summary line plus any of three pack readings, and issues go to stderr. Exit code 2
 * means bad usage or no such file, and 1 means the report holds issues.
 */
package net.dravilia.solarman.core.replay

import java.io.File
import kotlin.system.exitProcess

/** CLI: pass the path of a session `.log` file. */
fun main(args: Array<String>) {
    if (args.size != 1) {
        System.err.println("usage: ReplayMain <session.log>")
        exitProcess(2)
    }
    val file = File(args[0])
    if (!file.isFile) {
        System.err.println("log file not found: ${file.absolutePath}")
        exitProcess(2)
    }

    // The line sequence is only readable inside useLines, which closes the file afterwards, so
    // replayLog must finish with it here.
    val report = file.useLines { replayLog(it) }
    for (pass in report.passes) {
        val ok = pass.reads.count { it.successful }
        val fail = pass.reads.size - ok
        // A skip reason replaces the read and sensor counts.
        val status = if (pass.skippedReason != null) "skipped: ${pass.skippedReason}"
            else "reads=$ok ok/$fail failed sensors=${pass.sensors.size}"
        println("pass=${pass.passId} alias=\"${pass.alias}\" unit=${pass.unitId} $status")
        // Keys missing from the pass are dropped; a value 87 with unit "%" prints pack_soc=87%,
        // and a null value prints "null".
        val highlights = listOf("pack_soc", "pack_voltage", "pack_current").mapNotNull { key ->
            pass.sensors.firstOrNull { it.key == key }
                ?.let { "$key=${it.value ?: "null"}${it.unit ?: ""}" }
        }
        if (highlights.isNotEmpty()) println("  ${highlights.joinToString(" ")}")
    }
    for (issue in report.issues) System.err.println("line ${issue.line}: ${issue.message}")
    if (report.issues.isNotEmpty()) exitProcess(1)
}
