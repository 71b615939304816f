/*
 * Picks the first string of a triple, ignoring the second string and number.
 */
package com.calsatec.data

internal object SeedFirstElement : (Triple<String, String, Long>) -> CharSequence {
    override fun invoke(it: Triple<String, String, Long>): CharSequence = it.first
}
