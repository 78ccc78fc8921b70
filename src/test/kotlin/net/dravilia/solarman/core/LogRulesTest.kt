/*
 * Checks the file log and the escaping that lets replay read it back. A small byte limit forces
 * rotation into one ".1" backup, and older content is lost. Export joins backup then current file,
 * oldest first. Aliases with quotes, backslashes and newlines survive a trip through the log and
 * replayLog.
 */
package net.dravilia.solarman.core

import java.io.File
import java.nio.file.Files
import net.dravilia.solarman.core.logger.FileLogSink
import net.dravilia.solarman.core.logger.LogLevel
import net.dravilia.solarman.core.logger.escapeLogTagComponent
import net.dravilia.solarman.core.logger.escapeQuotedLogValue
import net.dravilia.solarman.core.logger.toHex
import net.dravilia.solarman.core.replay.replayLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LogRulesTest {
    @Test
    fun fileLogRotatesIntoOneBackupAndExportsOldestFirst() {
        val dir = Files.createTempDirectory("log").toFile()
        // A 120-byte limit and a clock fixed at 0 make rotation points and timestamps
        // deterministic.
        val sink = FileLogSink(File(dir, "session.log"), maxBytes = 120, clock = { 0L })
        (1..8).forEach { sink.write(LogLevel.INFO, "T", "line $it\nsecond half", null) }
        // The exception's stack trace is written after the message, which is why the last exported
        // line starts with a tab.
        sink.write(LogLevel.ERROR, "T", "failed", IllegalStateException("boom"))

        val backup = File(dir, "session.log.1")
        assertTrue(backup.exists())
        // Only one backup exists; lines rotated out twice are gone.
        assertEquals(setOf(backup.name, "session.log"), dir.list()!!.toSet())
        val exported = sink.snapshotForExport(File(dir, "export/all.txt")).readLines()
        assertEquals(backup.readLines() + File(dir, "session.log").readLines(), exported)
        assertEquals("1970-01-01T00:00:00.000Z INFO  [T] line 4\\nsecond half", exported.first())
        assertTrue(exported.last().startsWith("\t"))
        assertFalse(exported.any { it.contains("line 1") })
    }

    @Test
    fun escapedAliasesAndHexReadBackThroughTheReplay() {
        // The alias contains a quote, a backslash and a newline. Each one must be escaped in both
        // the tag and the quoted value for replay to recover it exactly.
        val alias = "Shed \"B\" \\ 2\nnew"
        val begin = "2026-01-01T00:00:00.000Z INFO  [Poll[${escapeLogTagComponent(alias)}]] " +
            "PASS 1 begin device=\"${escapeQuotedLogValue(alias)}\" unit=1 cycle=1 groups=1"
        val records = readRecords(1, 1, 0x1403, intArrayOf(0xFFFF, 0xAB))
        val pass = replayLog(sequenceOf(begin) + records).passes.single()
        assertEquals(alias, pass.alias)
        assertEquals(listOf(0xFFFF, 0xAB), pass.reads.single().words)
        // toHex writes two lowercase digits per byte and treats -1 as ff.
        assertEquals("00ff0a", byteArrayOf(0, -1, 10).toHex())
        // The tag escape removes ']' so that an alias cannot close the tag bracket early.
        assertFalse(escapeLogTagComponent("a] [b").contains(']'))
    }
}
