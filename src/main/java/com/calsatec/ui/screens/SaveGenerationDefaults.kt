/*
 * Sends a caller-built JSON object of generation defaults to ChatPreferencesSync.save and shows a
 * long toast on failure.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.data.ChatPreferencesSync
import com.calsatec.data.PreferencesManager
import org.json.JSONObject

suspend fun saveGenerationDefaults(
    prefsManager: PreferencesManager,
    generationDefaults: JSONObject,
    context: Context
) {
    val result = ChatPreferencesSync.save(prefsManager, generationDefaults)
    // This uses the same message as the default model save; the error is swallowed.
    result.onFailure {
        Toast.makeText(context, "默认模型同步失败，将自动重试", Toast.LENGTH_LONG).show()
    }
}
