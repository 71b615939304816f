package com.calsatec.ui.screens

import kotlin.text.MatchResult

// Captured reference number of a prefixed mention match.
internal val mentionPrefixGroup: (MatchResult) -> String = { it.groupValues[1] }
