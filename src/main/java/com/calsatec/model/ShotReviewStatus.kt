/*
 * Review status strings with Chinese labels and the order in which they are offered.
 */
package com.calsatec.model

object ShotReviewStatus {
    const val PENDING = "pending"
    const val APPROVED = "approved"
    const val NEEDS_CHANGES = "needs_changes"

    fun label(status: String) =
        when (status) {
            APPROVED -> "已通过"
            NEEDS_CHANGES -> "需修改"
            else -> "待审核"
        }

    val options = listOf(PENDING, APPROVED, NEEDS_CHANGES)
}
