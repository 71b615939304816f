/*
 * Makes the given config the active one for its kind. A type of exactly "image" saves the config's
 * id as the current image API id and publishes it, and any other type string goes to the chat id
 * instead. Each branch updates preferences and the matching state holder together, so the other
 * kind's selection stays unchanged.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig

internal class ApiConfigDialogActivate(
    private val currentType: String,
    private val prefsManager: PreferencesManager,
    private val config: ApiConfig,
    private val currentImageApiId: MutableState<String?>,
    private val currentChatApiId: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        if (currentType == "image") { prefsManager.saveCurrentImageApiId(config.id); currentImageApiId.value = config.id }
        else { prefsManager.saveCurrentChatApiId(config.id); currentChatApiId.value = config.id }
    }
}
