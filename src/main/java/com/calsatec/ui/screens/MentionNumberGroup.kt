package com.calsatec.ui.screens

import kotlin.text.MatchResult

// Captured reference number of a mention match.
internal val mentionNumberGroup: (MatchResult) -> String = { it.groupValues[1] }
