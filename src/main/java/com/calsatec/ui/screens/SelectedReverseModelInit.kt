/*
 * Each invocation returns a fresh MutableState holding an empty string, for use as an initializer.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 默认空字符串初始化器
 */
internal object SelectedReverseModelInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
