/*
 * Turns a nullable error value into trimmed text, treating "null" as empty.
 */
package com.calsatec.data

fun chatGenerationErrorText(value: String?): String =
    value?.trim()?.takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()
