/*
 * Click handler that passes a config's id and its selected model to the select callback.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ApiConfig

internal class SelectApiAction(
    private val onSelect: (String, String) -> Unit,
    private val api: ApiConfig
) : () -> Unit {
    override fun invoke() {
        onSelect(api.id, api.selectedModel)
    }
}
