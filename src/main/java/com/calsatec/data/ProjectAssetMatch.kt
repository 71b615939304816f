/*
 * Holds one record linking an ordered shot to a typed target; reference asset IDs default to empty
 * and priority to zero.
 */
package com.calsatec.data

data class ProjectAssetMatch(
    val key: String,
    val shotId: String,
    val shotOrder: Int,
    val shotTitle: String,
    val targetType: String,
    val targetId: String,
    val targetName: String,
    val category: String,
    val promptToken: String,
    val matchedTerm: String,
    val evidence: String,
    val referenceAssetIds: List<String> = emptyList(),
    val priority: Int = 0
)
