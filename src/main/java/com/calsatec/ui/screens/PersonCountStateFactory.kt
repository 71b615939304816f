/*
 * Supplies a new mutable integer state that starts at 1 on each call.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object PersonCountStateFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(1)
    }
}
