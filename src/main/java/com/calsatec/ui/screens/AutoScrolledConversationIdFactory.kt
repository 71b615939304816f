/*
 * Supplies a new Compose state holding an empty conversation id each time it is invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object AutoScrolledConversationIdFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
