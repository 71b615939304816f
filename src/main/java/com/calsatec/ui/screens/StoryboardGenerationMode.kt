/*
 * Chooses whether storyboards come from AI analysis or directly from the original script.
 */
package com.calsatec.ui.screens

private enum class StoryboardGenerationMode {
    AI_ANALYSIS,
    ORIGINAL_SCRIPT
}
