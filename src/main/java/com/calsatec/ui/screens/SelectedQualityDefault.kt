package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 创建画质选择的初始状态，默认为“自动”。
 */
fun selectedQuality(): MutableState<String> = mutableStateOf("自动")
