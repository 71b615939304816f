/*
 * Records one continuity problem tied to a shot, with default category and severity 1.
 */
package com.calsatec.ui.screens

data class ContinuityIssue(
    val shotId: String,
    val shotOrder: Int,
    val message: String,
    val category: String = "基础",
    val severity: Int = 1
)
