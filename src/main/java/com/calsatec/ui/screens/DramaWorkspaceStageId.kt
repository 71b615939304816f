/*
 * Six string constants, one per workspace stage, each a lowercase single word.
 */
package com.calsatec.ui.screens

internal object DramaWorkspaceStageId {
    const val OVERVIEW = "overview"
    const val SCRIPT = "script"
    const val STORYBOARD = "storyboard"
    const val ASSETS = "assets"
    const val AUDIO = "audio"
    const val OUTPUT = "output"
}
