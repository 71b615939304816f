package com.calsatec.ui.screens

import com.calsatec.model.MotionApiConfig

// Reports the chosen API config and model
internal class MotionModelPickerSelect(
    private val onSelect: (MotionApiConfig, String) -> Unit,
    private val apiCfg: MotionApiConfig,
    private val model: String
) : () -> Unit {

    override fun invoke() {
        // Reports the config and model captured when this item was built.
        onSelect(apiCfg, model)
    }
}
