package com.calsatec.ui.screens

import com.calsatec.model.MotionApiConfig

/** Built-in video configs prefer their configured name; others prefer the model id. */
internal fun MotionApiConfig.userFacingVideoModelName(model: String = selectedModel): String {
    // A blank argument falls back to selectedModel.
    val trimmedModel = model.trim().ifBlank { selectedModel.trim() }
    // A match on either id or billing key marks the config built-in.
    val builtin = id.startsWith("builtin-video", ignoreCase = true) ||
        billingModelKey.startsWith("builtin-video", ignoreCase = true)
    return if (builtin) {
        name.trim().ifBlank { trimmedModel }
    } else {
        // Returns an empty string when both model and name are blank.
        trimmedModel.ifBlank { name.trim() }
    }
}
