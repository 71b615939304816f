/*
 * Pairs an API config with one model name and a combined key.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ApiConfig

internal data class ImagePickerEntry(val api: ApiConfig, val model: String) {
    val favoriteKey: String get() = "${api.id}\u0000$model"
}
