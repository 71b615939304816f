/*
 * Result of an episode check: readiness plus error and warning messages.
 */
package com.calsatec.data

data class EpisodeValidation(
    val ready: Boolean,
    val errors: List<String>,
    val warnings: List<String>
)
