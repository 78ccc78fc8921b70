/*
 * Pairs a message with an Int line; public, unlike the internal builders.
 */
package net.dravilia.solarman.core.replay

data class ReplayIssue(
    val line: Int,
    val message: String,
)
