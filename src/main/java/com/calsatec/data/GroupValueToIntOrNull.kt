/*
 * Converts a regex match's first capture group to an Int, or null.
 */
package com.calsatec.data

internal object GroupValueToIntOrNull : (MatchResult) -> Int? {
    override fun invoke(it: MatchResult): Int? = it.groupValues[1].toIntOrNull()
}
