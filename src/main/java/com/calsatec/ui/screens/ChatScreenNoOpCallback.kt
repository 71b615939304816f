package com.calsatec.ui.screens

/**
 * Shared stateless instance for String callbacks that must ignore the prompt.
 */
object ChatScreenNoOpCallback : (String) -> Unit {
    override fun invoke(prompt: String) {
        // Intentionally empty no-op callback.
    }
}
