/*
 * Feeds hand-made log lines to replayLog and checks each issue's 1-based line number and message.
 * Clean read records come from readRecords, and each case breaks one record or leaves one out. The
 * last case checks that RTU-style records produce no issues but are skipped with a reason.
 */
package net.dravilia.solarman.core

import net.dravilia.solarman.core.replay.replayLog
import org.junit.Assert.assertEquals
import org.junit.Test

class ReplayRulesTest {
    private val begin = "PASS 7 begin device=\"Battery\" unit=1 cycle=1 groups=2"

    /**
     * Formats each issue as "line: message" so one list comparison checks both.
     */
    private fun issues(vararg lines: String) = replayLog(lines.asSequence()).issues.map { "${it.line}: ${it.message}" }

    @Test
    fun replayReportsEachBrokenRecordAtItsLine() {
        val read = readRecords(7, 1, 0x1403, intArrayOf(1056))
        assertEquals(emptyList<String>(), issues(begin, *read.toTypedArray()))
        assertEquals(listOf("1: no replayable passes found"), issues("some other line"))
        // Read records with no begin line are reported against the first line.
        assertEquals(listOf("1: PASS 7 has no begin marker"), issues(*read.toTypedArray()))
        assertEquals(listOf("2: malformed PASS marker"), issues(begin, "PASS 7 finished"))
        // The repeated tx is the third line, so the issue is reported there.
        assertEquals(listOf("3: duplicate tx for pass 7 seq=1"), issues(begin, read[0], read[0], *read.drop(1).toTypedArray()))
        assertEquals(listOf("2: read seq=1 has no logged outcome"), issues(begin, *read.dropLast(1).toTypedArray()))
        // Only the hex value is upper-cased, so the hex case alone causes the failure.
        val upperHex = read[0].substringBefore("hex=") + "hex=" + read[0].substringAfter("hex=").uppercase()
        assertEquals(listOf("2: invalid lowercase hex value"), issues(begin, upperHex, *read.drop(1).toTypedArray()))
        assertEquals(
            listOf("3: V5 sequence 1 does not match logged seq=2"),
            issues(begin, *readRecords(7, 1, 0x1403, intArrayOf(1)).map { it.replace("seq=1", "seq=2") }.toTypedArray()),
        )
        assertEquals(
            listOf("4: V5 PDU does not match logged Modbus PDU for seq=1"),
            issues(begin, read[0], read[1], readRecords(7, 1, 0x1403, intArrayOf(1057))[2], read[3]),
        )

        // These records use attempt= and rtu= instead of seq= and v5=. The replay accepts them
        // without issues but skips the pass with a reason.
        val goodwe = replayLog(
            sequenceOf(
                begin,
                "tx pass=7 attempt=1 unit=247 fc=3 start=35100 count=125 rtu=8B hex=f703891c007d7ae7",
                "read ok pass=7 attempt=1 fc=3 start=35100 count=125 words=125 took=20ms",
            ),
        )
        assertEquals(emptyList<Any>(), goodwe.issues)
        assertEquals("GoodWe RTU-over-UDP replay is not supported", goodwe.passes.single().skippedReason)
    }
}
