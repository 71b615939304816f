/*
 * Saves the chosen API config's id as the default chat model through ChatPreferencesSync and shows
 * a toast when the save fails.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.data.ChatPreferencesSync
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import org.json.JSONObject

suspend fun saveDefaultChatModel(
    prefsManager: PreferencesManager,
    api: ApiConfig,
    context: Context
) {
    // The update carries only the default model key.
    val updates = JSONObject().put("default_chat_model_id", api.id)
    val result = ChatPreferencesSync.save(prefsManager, updates)
    // Failure only shows a long toast and is not rethrown, so callers see no error.
    result.onFailure {
        Toast.makeText(context, "默认模型同步失败，将自动重试", Toast.LENGTH_LONG).show()
    }
}
