package com.calsatec.ui.screens

import kotlin.text.MatchResult

// Turns the 1-based image number of a match into a 0-based index, or null if it is not a number.
internal val referencedImageIndex: (MatchResult) -> Int? = {
    it.groupValues[1].toIntOrNull()?.minus(1)
}
