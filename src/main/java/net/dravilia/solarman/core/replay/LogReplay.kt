/*
 * Replays a trace log of polling passes and rebuilds the decoded sensor values for each pass.
 * Structured lines are grouped by pass id into PassBuilder objects, and by seq inside each pass
 * into ReadBuilder objects that collect the tx metadata, the V5 frame, the logged Modbus PDU and
 * the outcome. Once every line is read, finishPass cross-checks each read, writes the decoded
 * register blocks into one RegisterValues per pass, and decodes sensors with a device from the
 * factory or a default Pylontech Force H2 device. Problems are collected as ReplayIssue entries
 * tied to log line numbers, and GoodWe passes are marked and skipped.
 */
package net.dravilia.solarman.core.replay

import net.dravilia.solarman.core.device.Device
import net.dravilia.solarman.core.device.RegisterValues
import net.dravilia.solarman.core.devices.PylontechForceH2Config
import net.dravilia.solarman.core.devices.createPylontechForceH2
import net.dravilia.solarman.core.modbus.ReadFunctionCode
import net.dravilia.solarman.core.modbus.parseReadResponse
import net.dravilia.solarman.core.transport.parseV5Response

/** Replays the Pylontech transactions recorded in a trace log. */
fun replayLog(lines: Sequence<String>): ReplayReport =
    replayLogInternal(lines, deviceFactory = null)

/** Replays the recorded transactions, decoding them with devices built by [deviceFactory]. */
fun replayLog(
    lines: Sequence<String>,
    deviceFactory: (alias: String, unitId: Int) -> Device,
): ReplayReport = replayLogInternal(lines, deviceFactory)

/**
 * A null deviceFactory makes finishPass fall back to a default Pylontech Force H2 device sized
 * from the logged module count.
 */
private fun replayLogInternal(
    lines: Sequence<String>,
    deviceFactory: ((String, Int) -> Device)?,
): ReplayReport {
    // The insertion order of the LinkedHashMap keeps the passes in the report in the order they
    // first appear in the log.
    val passes = LinkedHashMap<Long, PassBuilder>()
    val globalIssues = mutableListOf<ReplayIssue>()
    // Module counts keyed by poller alias. A later "starting poller" line for the same alias
    // overwrites the earlier one, and finishPass uses the count only when no cell read in the pass
    // gave one.
    val pollerModules = mutableMapOf<String, Int>()

    lines.forEachIndexed { index, raw ->
        val lineNumber = index + 1
        // Skipped lines still advance the index, so issue line numbers match the lines of the
        // original log.
        val message = structuredRecordMessage(raw) ?: return@forEachIndexed

        // The raw line is matched here because the alias sits in the [Poll[...]] log prefix, which
        // structuredRecordMessage strips from the message.
        POLLER_MODULES.find(raw)?.let { match ->
            match.groupValues[2].toIntOrNull()?.let { pollerModules[match.groupValues[1]] = it }
        }

        // The end and cancelled markers only create the pass if it is new. Only begin records
        // data.
        PASS_MARKER.find(message)?.let { marker ->
            val passId = marker.groupValues[1].toLongOrNull()
            // Only a digit run that overflows Long can fail here, because the regex already
            // requires digits.
            if (passId == null) {
                globalIssues += ReplayIssue(lineNumber, "invalid pass id")
                return@forEachIndexed
            }
            // firstLine records where the pass was first seen, and a missing begin marker is
            // reported at that line.
            val pass = passes.getOrPut(passId) { PassBuilder(passId, lineNumber) }
            when (marker.groupValues[2]) {
                "begin" -> {
                    // A duplicate begin is reported, and the alias and unit are still taken from
                    // the latest begin line.
                    if (pass.beginLine != null) pass.issues += ReplayIssue(lineNumber, "duplicate PASS $passId begin")
                    else pass.beginLine = lineNumber
                    // PASS_BEGIN is stricter than PASS_MARKER, so a begin without a quoted device
                    // and a unit sets both to null and reports two issues.
                    val begin = PASS_BEGIN.find(message)
                    pass.alias = begin?.groupValues?.get(2)?.unescapeQuoted()
                    pass.unitId = begin?.groupValues?.get(3)?.toIntOrNull()
                    if (pass.alias == null) pass.issues += ReplayIssue(lineNumber, "PASS begin is missing a valid device alias")
                    if (pass.unitId == null) pass.issues += ReplayIssue(lineNumber, "PASS begin is missing a valid unit")
                }
            }
            return@forEachIndexed
        }
        // Catches lines such as "PASS x begin" or "PASS 3 started" that look like markers but fail
        // PASS_MARKER.
        if (message.startsWith("PASS ")) {
            globalIssues += ReplayIssue(lineNumber, "malformed PASS marker")
            return@forEachIndexed
        }
        // "starting poller" lines reach this point but are not replay records, so they stop here.
        if (!message.isReplayRecord()) return@forEachIndexed

        val passId = PASS_KEY.find(message)?.groupValues?.get(1)?.toLongOrNull()
        if (passId == null) {
            globalIssues += ReplayIssue(lineNumber, "replay record has an invalid pass key")
            return@forEachIndexed
        }
        // A record that comes before its PASS begin still creates the pass, and finishPass later
        // reports the missing begin.
        val pass = passes.getOrPut(passId) { PassBuilder(passId, lineNumber) }
        when {
            // The GoodWe check comes first so that GoodWe records (rtu= frames, then their read ok
            // without a seq) only mark the pass and are never parsed as tx, rx or outcomes.
            pass.goodwe || message.contains(Regex("\\brtu=")) -> pass.goodwe = true
            // An rx line that carries both v5= and modbus= matches the V5 branch first. Records
            // that match no branch are ignored without an issue.
            message.contains(Regex("^tx\\s+pass=")) -> parseTx(message, lineNumber, pass)
            message.contains(Regex("^rx\\s+pass=.*\\bv5=")) -> parseV5Rx(message, lineNumber, pass)
            message.contains(Regex("^rx\\s+pass=.*\\bmodbus=")) -> parseModbusRx(message, lineNumber, pass)
            message.contains(Regex("^read ok\\s+pass=")) -> parseReadOk(message, lineNumber, pass)
            message.isRecordedReadFailure() -> parseReadFailure(message, lineNumber, pass)
        }
    }

    if (passes.isEmpty()) globalIssues += ReplayIssue(1, "no replayable passes found")

    val replayedPasses = passes.values.map { finishPass(it, pollerModules, deviceFactory) }
    val issues = (globalIssues + replayedPasses.flatMap(ReplayedPass::issues))
        .sortedBy(ReplayIssue::line)
    return ReplayReport(replayedPasses, issues)
}

/**
 * Records the request side of a read. For example, start=0x1500 with count=60 gives 2 cell
 * modules, while count=150 gives 5, which is outside 1..4 and is ignored. A later cell read in the
 * pass overwrites the count.
 */
private fun parseTx(message: String, lineNumber: Int, pass: PassBuilder) {
    val sequence = sequence(message, lineNumber, pass) ?: return
    // The builder may already exist if an rx or outcome line came first. Its line is then moved to
    // the tx line so that later issues point at the request.
    val read = pass.reads.getOrPut(sequence) { ReadBuilder(sequence, lineNumber) }
    if (read.txSeen) {
        pass.issues += ReplayIssue(lineNumber, "duplicate tx for pass ${pass.passId} seq=$sequence")
        return
    }
    read.line = lineNumber
    read.txSeen = true
    // Keys that are absent or not plain digits become null, and finish then fails the read as
    // "invalid tx metadata".
    read.unitId = message.intKey("unit")
    read.functionCode = message.intKey("fc")
    read.start = message.intKey("start")
    read.count = message.intKey("count")
    listOf("unit" to read.unitId, "fc" to read.functionCode, "start" to read.start, "count" to read.count)
        .filter { it.second == null }
        .map { it.first }
        .takeIf { it.isNotEmpty() }
        ?.let { pass.issues += ReplayIssue(lineNumber, "tx is missing valid metadata: ${it.joinToString()}") }

    // The request bytes are not kept. Parsing them only reports a missing or malformed hex value.
    message.parseHex(lineNumber, pass)

    // A cell read at 0x1500 spans 30 registers per battery module.
    read.start
        ?.takeIf { it == 0x1500 }
        ?.let { read.count }
        ?.takeIf { it % 30 == 0 }
        ?.let { it / 30 }
        ?.takeIf { modules -> modules in 1..4 }
        ?.let { pass.cellModuleCount = it }
}

/**
 * v5Seen is set before the hex is checked, so a second V5 line for the same seq counts as a
 * duplicate even if the first had bad hex.
 */
private fun parseV5Rx(message: String, lineNumber: Int, pass: PassBuilder) {
    val sequence = sequence(message, lineNumber, pass) ?: return
    val read = pass.reads.getOrPut(sequence) { ReadBuilder(sequence, lineNumber) }
    if (read.v5Seen) {
        pass.issues += ReplayIssue(lineNumber, "duplicate V5 response for pass ${pass.passId} seq=$sequence")
        return
    }
    read.v5Seen = true
    val frame = message.parseHex(lineNumber, pass) ?: return
    // The embedded Modbus frame is kept only when the frame's own sequence equals the logged seq,
    // and decode exceptions become issues.
    runCatching { parseV5Response(frame) }
        .onSuccess { response ->
            if (response.sequence != sequence) {
                pass.issues += ReplayIssue(lineNumber, "V5 sequence ${response.sequence} does not match logged seq=$sequence")
            } else {
                read.v5Modbus = response.modbusFrame
            }
        }
        .onFailure { error ->
            pass.issues += ReplayIssue(lineNumber, "V5 decode failed: ${error.message ?: error::class.java.simpleName}")
        }
}

private fun parseModbusRx(message: String, lineNumber: Int, pass: PassBuilder) {
    val sequence = sequence(message, lineNumber, pass) ?: return
    val read = pass.reads.getOrPut(sequence) { ReadBuilder(sequence, lineNumber) }
    if (read.modbusSeen) {
        pass.issues += ReplayIssue(lineNumber, "duplicate Modbus response for pass ${pass.passId} seq=$sequence")
        return
    }
    read.modbusSeen = true
    read.modbusLine = lineNumber
    // A bad hex value leaves loggedModbus null while modbusSeen is true, and finish then fails the
    // read as "invalid or missing Modbus response".
    read.loggedModbus = message.parseHex(lineNumber, pass)
}

/**
 * The first outcome wins. The fc, start and count values are checked against the tx only when the
 * tx supplied them, and a mismatch adds an issue while the read stays OK.
 */
private fun parseReadOk(message: String, lineNumber: Int, pass: PassBuilder) {
    val sequence = sequence(message, lineNumber, pass) ?: return
    val read = pass.reads.getOrPut(sequence) { ReadBuilder(sequence, lineNumber) }
    if (read.outcome != null) {
        pass.issues += ReplayIssue(lineNumber, "duplicate outcome for pass ${pass.passId} seq=$sequence")
        return
    }
    read.outcome = ReadOutcome.OK
    read.outcomeLine = lineNumber
    listOf("fc", "start", "count").forEach { key ->
        val value = message.intKey(key)
        if (value == null) {
            pass.issues += ReplayIssue(lineNumber, "read ok is missing a valid $key")
            return@forEach
        }
        val expected = when (key) {
            "fc" -> read.functionCode
            "start" -> read.start
            else -> read.count
        }
        if (expected != null && expected != value) {
            pass.issues += ReplayIssue(lineNumber, "read ok $key=$value does not match tx $key=$expected")
        }
    }
}

private fun parseReadFailure(message: String, lineNumber: Int, pass: PassBuilder) {
    val sequence = sequence(message, lineNumber, pass) ?: return
    val read = pass.reads.getOrPut(sequence) { ReadBuilder(sequence, lineNumber) }
    // A failure line after an existing outcome is dropped without an issue, unlike a duplicate
    // read ok.
    if (read.outcome != null) return
    read.outcome = ReadOutcome.FAILED
    read.outcomeLine = lineNumber
    // The text after the seq becomes the failure reason. For example, "read timeout pass=3 seq=7
    // after 2000ms" gives "after 2000ms".
    read.recordedFailure = message.substringAfter("seq=$sequence").trim().ifEmpty { "recorded read failure" }
}

private fun finishPass(
    pass: PassBuilder,
    pollerModules: Map<String, Int>,
    deviceFactory: ((String, Int) -> Device)?,
): ReplayedPass {
    if (pass.beginLine == null) {
        pass.issues += ReplayIssue(pass.firstLine, "PASS ${pass.passId} has no begin marker")
    }
    val alias = pass.alias ?: "<unknown>"
    // The unit comes from the PASS begin, then from the first read whose tx logged a unit, and
    // finally defaults to 1.
    val unitId = pass.unitId ?: pass.reads.values.firstNotNullOfOrNull(ReadBuilder::unitId) ?: 1
    if (pass.goodwe) {
        return ReplayedPass(
            passId = pass.passId,
            alias = alias,
            unitId = unitId,
            reads = emptyList(),
            sensors = emptyList(),
            issues = pass.issues.sortedBy(ReplayIssue::line),
            skippedReason = "GoodWe RTU-over-UDP replay is not supported",
        )
    }

    // One register map is shared by all reads of the pass, so the device decodes the combined
    // blocks of every successful read.
    val registers = RegisterValues()
    val reads = pass.reads.values.map { it.finish(pass, unitId, registers) }
    val sensors = if (reads.any { it.successful }) {
        // The module count comes first from a cell read in this pass, then from the poller start
        // line for the alias, and otherwise defaults to 4.
        val modules = pass.cellModuleCount ?: pollerModules[alias] ?: 4
        runCatching {
            // Exceptions thrown by the factory are also caught and reported as a decode failure.
            val device = deviceFactory?.invoke(alias, unitId)
                ?: createPylontechForceH2(PylontechForceH2Config(modules, unitId))
            device.decode(registers)
        }.getOrElse { error ->
            pass.issues += ReplayIssue(
                pass.beginLine ?: pass.firstLine,
                "device decode failed: ${error.message ?: error::class.java.simpleName}",
            )
            emptyList()
        }
    } else {
        emptyList()
    }
    return ReplayedPass(pass.passId, alias, unitId, reads, sensors, pass.issues.sortedBy(ReplayIssue::line))
}

private fun ReadBuilder.finish(
    pass: PassBuilder,
    passUnit: Int,
    registers: RegisterValues,
): ReplayedRead {
    // A V5/Modbus mismatch is checked before the outcome, so such a read fails even if its outcome
    // was recorded as a failure.
    if (!txSeen) pass.issues += ReplayIssue(line, "read seq=$sequence has no tx record")
    if (v5Modbus != null && !modbusSeen) {
        pass.issues += ReplayIssue(line, "V5 response for seq=$sequence has no logged Modbus PDU")
    }
    if (v5Modbus != null && loggedModbus != null && !v5Modbus.contentEquals(loggedModbus)) {
        pass.issues += ReplayIssue(modbusLine ?: line, "V5 PDU does not match logged Modbus PDU for seq=$sequence")
        return replayed(failure = "V5/Modbus mismatch")
    }

    // A recorded failure ends the checks, and no missing-response issues are reported for it.
    if (outcome == ReadOutcome.FAILED) return replayed(failure = recordedFailure ?: "recorded read failure")
    if (outcome == null) {
        pass.issues += ReplayIssue(line, "read seq=$sequence has no logged outcome")
        return replayed(failure = "missing outcome")
    }
    if (listOf(unitId, functionCode, start, count).any { it == null }) return replayed(failure = "invalid tx metadata")
    // The missing-response issues are reported before the null returns below, so a read can gain
    // both an issue and a failure reason.
    if (!v5Seen) pass.issues += ReplayIssue(outcomeLine ?: line, "read seq=$sequence has no V5 response")
    if (!modbusSeen) pass.issues += ReplayIssue(outcomeLine ?: line, "read seq=$sequence has no logged Modbus response")
    val v5 = v5Modbus ?: return replayed(failure = "invalid or missing V5 response")
    loggedModbus ?: return replayed(failure = "invalid or missing Modbus response")
    if (unitId != passUnit) {
        pass.issues += ReplayIssue(line, "tx unit=$unitId does not match PASS unit=$passUnit")
        return replayed(failure = "unit mismatch")
    }
    // The earlier metadata check guarantees that the values asserted non-null here are set. The
    // PDU is parsed from the V5-embedded frame.
    return runCatching {
        val functionCode = ReadFunctionCode.of(functionCode!!)
        val values = parseReadResponse(v5, unitId!!, functionCode, count)
        // Writes the read's words into the pass-wide map at the tx start address, under the
        // function code's register space.
        registers.setBlock(functionCode, start!!, values)
        replayed(words = values.toList())
    }.getOrElse { error ->
        pass.issues += ReplayIssue(
            modbusLine ?: line,
            "Modbus decode failed: ${error.message ?: error::class.java.simpleName}",
        )
        replayed(failure = "Modbus decode failed")
    }
}

/**
 * Builds the result from the builder's metadata, so a failed read still carries its tx fc, start
 * and count with an empty word list.
 */
private fun ReadBuilder.replayed(words: List<Int> = emptyList(), failure: String? = null): ReplayedRead =
    ReplayedRead(line, sequence, functionCode, start, count, words, failure)

/**
 * hex= must be the last token and must be lowercase with an even length. For example, "0a1b" gives
 * two bytes, while "0A1B" and "abc" are rejected.
 */
private fun String.parseHex(lineNumber: Int, pass: PassBuilder): ByteArray? {
    val value = HEX_KEY.find(this)?.groupValues?.get(1)
    if (value == null) {
        pass.issues += ReplayIssue(lineNumber, "replay record is missing a terminal hex value")
        return null
    }
    if (value.length % 2 != 0 || value.any { it !in '0'..'9' && it !in 'a'..'f' }) {
        pass.issues += ReplayIssue(lineNumber, "invalid lowercase hex value")
        return null
    }
    return ByteArray(value.length / 2) { index ->
        value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

/**
 * Reports a missing or overflowing seq once here, so callers only need to return on null.
 */
private fun sequence(message: String, lineNumber: Int, pass: PassBuilder): Int? =
    SEQUENCE_KEY.find(message)?.groupValues?.get(1)?.toIntOrNull().also {
        if (it == null) pass.issues += ReplayIssue(lineNumber, "replay record is missing a valid seq")
    }

/**
 * The word boundary stops "count" from matching inside "xcount=". Only the first unsigned decimal
 * value is read.
 */
private fun String.intKey(key: String): Int? =
    Regex("\\b${Regex.escape(key)}=(\\d+)").find(this)?.groupValues?.get(1)?.toIntOrNull()

/**
 * Accepts a bare record, or a line such as "main INFO [Poll[roof]] tx pass=1 seq=2 ...", which
 * yields the text after the bracket.
 */
private fun structuredRecordMessage(raw: String): String? {
    val message = when {
        RECORD_START.containsMatchIn(raw) -> raw
        else -> PREFIXED_RECORD.matchEntire(raw)?.groupValues?.get(1)
    } ?: return null

    // A log-prefixed line only counts when its message itself starts a replay record.
    return message.takeIf { RECORD_START.containsMatchIn(it) }
}

/** Undoes the backslash escaping of the quoted device alias in `PASS begin`. */
private fun String.unescapeQuoted(): String {
    // For example, a\"b\\c becomes a"b\c, an unknown escape such as \t is kept as two characters,
    // and a trailing lone backslash is copied as is.
    val unescaped = StringBuilder(length)
    var index = 0
    while (index < length) {
        val character = this[index]
        // Comparing with lastIndex ensures a character follows the backslash before it is
        // consumed.
        if (character == '\\' && index != lastIndex) {
            when (val escaped = this[++index]) {
                '\\' -> unescaped.append('\\')
                '"' -> unescaped.append('"')
                'n' -> unescaped.append('\n')
                'r' -> unescaped.append('\r')
                else -> unescaped.append('\\').append(escaped)
            }
        } else {
            unescaped.append(character)
        }
        index += 1
    }
    return unescaped.toString()
}

/**
 * The \b keeps words like "txn" or "read okay" from counting as records.
 */
private fun String.isReplayRecord(): Boolean =
    contains(Regex("^(tx|rx|read ok|read timeout|read I/O error|V5 framing error|Modbus protocol error)\\b"))

/**
 * Unlike PASS_KEY, these prefixes need exactly one space before pass=.
 */
private fun String.isRecordedReadFailure(): Boolean =
    listOf(
        "read timeout pass=",
        "read I/O error pass=",
        "V5 framing error pass=",
        "Modbus protocol error pass=",
    ).any { startsWith(it) }

/**
 * "starting poller" is included so that poller lines pass structuredRecordMessage and reach the
 * module-count match.
 */
private val RECORD_START = Regex("^(?:PASS\\b|tx\\b|rx\\b|read ok\\b|read timeout\\b|read I/O error\\b|V5 framing error\\b|Modbus protocol error\\b|starting poller\\b)")
/**
 * The lazy bracket match backtracks over nested brackets, so a prefix like [Poll[roof]] is
 * consumed whole before the message.
 */
private val PREFIXED_RECORD = Regex(
    "^(?:\\S+\\s+)?(?:TRACE|DEBUG|INFO|WARN|ERROR)\\s+\\[[^\\r\\n]*?]\\s+(.*)$",
)
private val PASS_MARKER = Regex("^PASS\\s+(\\d+)\\s+(begin|end|cancelled)\\b")
/**
 * The alias is a double-quoted string with backslash escapes and no raw line breaks, and the unit
 * must follow it.
 */
private val PASS_BEGIN = Regex("^PASS\\s+(\\d+)\\s+begin\\s+device=\"((?:\\\\.|[^\"\\\\\\r\\n])*)\"\\s+unit=(\\d+)\\b")
private val PASS_KEY = Regex("^(?:tx|rx|read ok|read timeout|read I/O error|V5 framing error|Modbus protocol error)\\s+pass=(\\d+)\\b")
/**
 * seq must directly follow the pass key, so a record with its keys in another order reports a
 * missing seq.
 */
private val SEQUENCE_KEY = Regex("^(?:tx|rx|read ok|read timeout|read I/O error|V5 framing error|Modbus protocol error)\\s+pass=\\d+\\s+seq=(\\d+)\\b")
private val HEX_KEY = Regex("\\bhex=([^\\s]+)\\s*$")
/**
 * The greedy group takes everything inside [Poll[...]] as the alias that keys pollerModules.
 */
private val POLLER_MODULES = Regex("\\[Poll\\[(.*)]]\\s+starting poller\\b.*\\bmodules=(\\d+)\\b")
