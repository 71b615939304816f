/*
 * Holds the error and message strings of a license HTTP error, both empty by default.
 */
package com.calsatec.data

internal data class LicenseHttpError(
    val error: String = "",
    val message: String = ""
)
