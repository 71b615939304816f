/*
 * Opens the chat model settings only when no reply is being processed. While isTyping is true, it
 * shows a short toast instead and leaves the settings flag unchanged.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class ModelSettingsAction(
    private val context: Context,
    private val isTyping: MutableState<Boolean>,
    private val showChatModelSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isTyping.value) {
            Toast.makeText(context, "当前对话正在处理，请稍后修改设置", Toast.LENGTH_SHORT).show()
        } else {
            showChatModelSettings.value = true
        }
    }
}
