/*
 * Holds a single ChatMessage and is the element type of ChatResponse.choices.
 */
package com.calsatec.model

data class Choice(
    val message: ChatMessage
)
