package net.dravilia.solarman.core.logger

/** Where [Log] hands each event that passes its level filter. */
interface LogSink {
    /**
     * Tag and msg may contain line breaks; SystemOutSink escapes them itself before writing.
     */
    fun write(level: LogLevel, tag: String, msg: String, error: Throwable?)
}
