/*
 * Hands each regex match to canonicalReference and returns the reference text that call produces.
 */
package com.calsatec.ui.screens

internal object QuickVideoReferencePrefixReferences : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = canonicalReference(match)
}
