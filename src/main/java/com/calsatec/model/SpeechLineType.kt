/*
 * Speech line kinds and their display labels.
 */
package com.calsatec.model

object SpeechLineType {
    const val DIALOGUE = "dialogue"
    const val NARRATION = "narration"

    /**
     * Any type other than narration, including unknown strings, gets the dialogue label.
     */
    fun label(type: String): String = when (type) {
        NARRATION -> "旁白"
        else -> "对白"
    }
}
