/*
 * Mutable record of one pass: nullable fields start unset, reads keep insertion order by Int key,
 * and issues grow in place.
 */
package net.dravilia.solarman.core.replay

internal data class PassBuilder(
    val passId: Long,
    val firstLine: Int,
    var beginLine: Int? = null,
    var alias: String? = null,
    var unitId: Int? = null,
    var goodwe: Boolean = false,
    var cellModuleCount: Int? = null,
    val reads: LinkedHashMap<Int, ReadBuilder> = LinkedHashMap(),
    val issues: MutableList<ReplayIssue> = mutableListOf(),
)
