/*
 * Click action that writes the ratio string it was built with into the shared ratio state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class SetRatioAction(private val item: String, private val ratioState: MutableState<String>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        ratioState.value = item
    }
}
