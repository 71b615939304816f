/*
 * Reads the first capture group as a one-based number and returns it as a zero-based index, so "3"
 * becomes 2; non-numeric or out-of-Int-range text gives null.
 */
package com.calsatec.ui.screens

internal object QuickVideoReferencedMediaIndexes : (MatchResult) -> Int? {
    override fun invoke(it: MatchResult): Int? = it.groupValues[1].toIntOrNull()?.minus(1)
}
