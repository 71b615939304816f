package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Item content for the supported duration choices
fun durationChoiceChip(
    items: List<Any?>,
    seconds: Int,
    onSecondsChange: (Int) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val option = (items[index] as Number).toInt()
    VideoChoiceChip(
        label = "${option}秒",
        selected = seconds == option,
        onClick = remember(onSecondsChange, option) { DurationChoiceClick(onSecondsChange, option) }
    )
}
