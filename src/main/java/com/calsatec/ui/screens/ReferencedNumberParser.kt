package com.calsatec.ui.screens

// Reads the referenced number from the first capture group.
internal val referencedNumberFromMatch: (MatchResult) -> Int? = { it.groupValues[1].toIntOrNull() }
