package com.calsatec.ui.screens

import kotlin.text.MatchResult

// Referenced image number of a prompt match, or null if it is not a number.
internal val referencedPromptNumber: (MatchResult) -> Int? = { it.groupValues[1].toIntOrNull() }
