/*
 * Lowers the cooldown by one each second while it stays positive; 3 finishes after three ticks.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun cooldownCountdown(cooldown: MutableState<Int>) {
    while (cooldownSeconds(cooldown) > 0) {
        delay(1000)
        setCooldownSeconds(cooldown, cooldownSeconds(cooldown) - 1)
    }
}
