/*
 * Edit callback that puts this config into the editing state holder, replacing any config already
 * being edited.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ApiConfig

internal class ApiConfigDialogEdit(
    private val config: ApiConfig,
    private val editingConfig: MutableState<ApiConfig?>
) : Function0<Unit> {
    override fun invoke() {
        editingConfig.value = config
    }
}
