package com.calsatec.ui.screens

import com.calsatec.model.ApiConfig

/**
 * An API config paired with the model chosen for image reverse.
 */
data class ImageReverseModelChoice(
    val api: ApiConfig,
    val model: String
) {
    /** Identifies the choice in lists: the API id and the model name. */
    val key: String get() = "${api.id}:$model"
}
