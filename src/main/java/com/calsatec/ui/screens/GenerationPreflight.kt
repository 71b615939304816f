/*
 * Pairs error and warning lists with diagnosis and cost text.
 */
package com.calsatec.ui.screens

data class GenerationPreflight(
    val errors: List<String>,
    val warnings: List<String>,
    val diagnosis: String,
    val estimatedCost: String
) {
    /**
     * Warnings alone never block; any error does.
     */
    val ready: Boolean
        get() = errors.isEmpty()
}
