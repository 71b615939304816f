/*
 * Callable that signs out by clearing the shared authentication flag.
 */
package com.calsatec

import androidx.compose.runtime.MutableState

internal class SignOutAction(private val isAuthenticated: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isAuthenticated.value = false
    }
}
