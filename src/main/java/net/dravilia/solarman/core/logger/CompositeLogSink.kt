package net.dravilia.solarman.core.logger

/** Forwards every log event to all [sinks]. */
class CompositeLogSink(private vararg val sinks: LogSink) : LogSink {
    override fun write(level: LogLevel, tag: String, msg: String, error: Throwable?) {
        // Sinks run in order; an exception from one stops the rest from receiving the event.
        for (sink in sinks) sink.write(level, tag, msg, error)
    }
}
