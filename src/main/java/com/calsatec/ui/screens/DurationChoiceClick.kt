/*
 * Click handler that reports its fixed duration option through the seconds-change callback.
 */
package com.calsatec.ui.screens

internal class DurationChoiceClick(
    private val onSecondsChange: (Int) -> Unit,
    private val option: Int
) : () -> Unit by { onSecondsChange(option) }
