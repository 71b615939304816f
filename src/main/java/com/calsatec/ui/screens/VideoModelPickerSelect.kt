/*
 * Card click callback that reports one row's api and model name to onSelect. VideoModelPickerEntry
 * builds one for each card.
 */
package com.calsatec.ui.screens

import com.calsatec.model.MotionApiConfig

internal class VideoModelPickerSelect(
    private val onSelect: (MotionApiConfig, String) -> Unit,
    private val api: MotionApiConfig,
    private val model: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(api, model)
    }
}
