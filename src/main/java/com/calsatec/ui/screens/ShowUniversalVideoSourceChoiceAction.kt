/*
 * Raises the universal video source-choice flag; nothing here ever sets it back to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class ShowUniversalVideoSourceChoiceAction(private val showUniversalVideoSourceChoiceState: MutableState<Boolean>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        showUniversalVideoSourceChoiceState.value = true
    }
}
