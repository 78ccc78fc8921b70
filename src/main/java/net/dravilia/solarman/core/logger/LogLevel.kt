package net.dravilia.solarman.core.logger

/** Log severities, least to most severe: [Log] filters by comparing ordinals. */
enum class LogLevel {
    /**
     * Declaration order is the severity order, so inserting a level shifts every filter threshold.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
