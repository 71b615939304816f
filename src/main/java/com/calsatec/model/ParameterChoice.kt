/*
 * Holds a label and value string pair, each defaulting to empty.
 */
package com.calsatec.model

data class ParameterChoice(
    val label: String = "",
    val value: String = "",
)
