package net.dravilia.solarman.core.logger

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Line-oriented log storage with bounded history:
 * `yyyy-MM-ddTHH:mm:ss.SSSZ LEVEL [TAG] message` (UTC). Tag and message pass through
 * [escapeLogRecordLine]. Exceptions attach as indented stack-trace lines.
 *
 * Two files: [file] current, [backup] `${file.name}.1` previous (overwritten at
 * rotation). `rotateIfNeeded` runs before each write; once current >= [maxBytes] the
 * backup is deleted and current is renamed to it. Worst-case footprint ≈2× [maxBytes].
 */
class FileLogSink(
    val file: File,
    private val maxBytes: Long = 5 * 1024 * 1024L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : LogSink {

    private val backup = File(file.parentFile, "${file.name}.1")
    private val lock = Any()
    // SimpleDateFormat is not thread-safe; it is only used inside the lock in write.
    private val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun write(level: LogLevel, tag: String, msg: String, error: Throwable?) {
        synchronized(lock) {
            // Deliberately swallows any failure — logging never throws.
            runCatching {
                file.parentFile?.mkdirs()
                // Rotation happens before the write, so the current file may exceed maxBytes by
                // one line before the next call rotates it.
                rotateIfNeeded()

                val line = buildString {
                    append(timestamp.format(Date(clock())))
                    append(' ')
                    // Padding to five characters keeps the tag column aligned, since ERROR is the
                    // longest level name.
                    append(level.name.padEnd(5))
                    append(" [")
                    append(escapeLogRecordLine(tag))
                    append("] ")
                    append(escapeLogRecordLine(msg))

                    if (error != null) {
                        append('\n')
                        // Each stack-trace line is tab-indented so readers can tell continuation
                        // lines from new records.
                        append(stackTraceOf(error).prependIndent("\t"))
                    }
                }
                file.appendText("$line\n")
            }
        }
    }

    /**
     * Writes stitched plain text to [exportFile]: backup first (older events), current second
     * (newer). Overwrites on each call. Current file is read under the same lock as [write] so
     * the snapshot cannot interleave with a concurrent log line.
     */
    @Throws(IOException::class)
    fun snapshotForExport(exportFile: File): File {
        synchronized(lock) {
            exportFile.parentFile?.mkdirs()
            exportFile.outputStream().use { out ->
                if (backup.exists()) {
                    // Backup holds older events, so copying it first keeps the export in
                    // chronological order.
                    backup.inputStream().use { it.copyTo(out) }
                }
                if (file.exists()) {
                    file.inputStream().use { it.copyTo(out) }
                }
            }
            return exportFile
        }
    }

    private fun rotateIfNeeded() {
        if (file.length() < maxBytes) return
        // Deleting first lets renameTo succeed on platforms where renaming onto an existing file
        // fails; a failed rename is ignored and the current file keeps growing.
        if (backup.exists()) backup.delete()
        file.renameTo(backup)
    }

    private fun stackTraceOf(error: Throwable): String {
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        return sw.toString().trimEnd()
    }
}
