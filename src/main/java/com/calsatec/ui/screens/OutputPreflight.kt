/*
 * Collects check errors and warnings; ready is true only when errors is empty, so warnings never
 * block it.
 */
package com.calsatec.ui.screens

internal data class OutputPreflight(
    val errors: List<String>,
    val warnings: List<String>,
) {
    val ready: Boolean get() = errors.isEmpty()
}
