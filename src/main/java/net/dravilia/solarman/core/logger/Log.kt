package net.dravilia.solarman.core.logger

/**
 * The process-wide logging facade.
 *
 * Callers use the level helpers below and the active [sink] decides where the line goes.
 * The default sink is [SystemOutSink]; it can be replaced at startup.
 *
 * Severity *filtering* is performed here, once, by [minLevel] — sinks never see events below it.
 */
object Log {

    /** Where log lines are written. */
    @Volatile
    var sink: LogSink = SystemOutSink

    /** Minimum severity forwarded to [sink]. Default = [LogLevel.DEBUG], so TRACE is dropped. */
    @Volatile
    var minLevel: LogLevel = LogLevel.DEBUG

    /** Verbose. Dropped by default ([minLevel] = DEBUG). */
    fun t(tag: String, msg: String) {
        write(LogLevel.TRACE, tag, msg, null)
    }

    /** Diagnostics. */
    fun d(tag: String, msg: String) {
        write(LogLevel.DEBUG, tag, msg, null)
    }

    /** Informational events. */
    fun i(tag: String, msg: String) {
        write(LogLevel.INFO, tag, msg, null)
    }

    /** Recoverable issues. Optional attached [error] stack trace. */
    fun w(tag: String, msg: String, error: Throwable? = null) {
        write(LogLevel.WARN, tag, msg, error)
    }

    /** Errors. Optional attached [error] stack trace. */
    fun e(tag: String, msg: String, error: Throwable? = null) {
        write(LogLevel.ERROR, tag, msg, error)
    }

    private fun write(level: LogLevel, tag: String, msg: String, error: Throwable?) {
        // Comparison relies on LogLevel declaration order running from least to most severe, so
        // reordering the enum changes filtering.
        if (level.ordinal < minLevel.ordinal) return
        // Sink is read once per event; a replacement set concurrently takes effect for subsequent
        // events only.
        sink.write(level, tag, msg, error)
    }
}
