/*
 * Pairs replayed passes with issues; any issue makes ReplayMain exit with 1.
 */
package net.dravilia.solarman.core.replay

data class ReplayReport(
    val passes: List<ReplayedPass>,
    val issues: List<ReplayIssue>
)
