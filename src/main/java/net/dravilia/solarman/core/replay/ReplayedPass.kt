package net.dravilia.solarman.core.replay

import net.dravilia.solarman.core.device.Sensor

/**
 * Outcome of replaying one session pass.
 *
 * @property passId the pass identifier.
 * @property alias the pass's device alias.
 * @property unitId the pass's unit-id.
 * @property reads every read the pass attempted.
 * @property sensors the decoded sensors for this pass.
 * @property issues problems found inside this pass.
 * @property skippedReason non-null when the pass was skipped; explains why.
 */
data class ReplayedPass(
    val passId: Long,
    val alias: String,
    val unitId: Int,
    val reads: List<ReplayedRead>,
    val sensors: List<Sensor>,
    val issues: List<ReplayIssue>,
    val skippedReason: String? = null
)
