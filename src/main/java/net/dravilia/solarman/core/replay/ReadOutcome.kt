/*
 * Gives a read one of exactly two results: OK or FAILED.
 */
package net.dravilia.solarman.core.replay

internal enum class ReadOutcome {
    OK,
    FAILED,
}
