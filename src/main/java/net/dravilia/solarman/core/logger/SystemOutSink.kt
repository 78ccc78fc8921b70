package net.dravilia.solarman.core.logger

/** The default sink: one `LEVEL [TAG] message` line on standard output, the stack trace after it. */
object SystemOutSink : LogSink {
    override fun write(level: LogLevel, tag: String, msg: String, error: Throwable?) {
        // padEnd(5) aligns the tags: INFO and WARN get one trailing space, the other names none.
        println("${level.name.padEnd(5)} [${escapeLogRecordLine(tag)}] ${escapeLogRecordLine(msg)}")
        error?.printStackTrace(System.out)
    }
}
