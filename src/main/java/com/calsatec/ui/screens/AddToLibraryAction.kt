/*
 * Click handler that, inside a coroutine, asks UnifiedAppApi to add the current task's result file
 * to the library and then writes the outcome into status.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AddToLibraryAction(
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val f: File,
    private val taskId: MutableState<String>,
    private val status: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = UnifiedAppApi.addTaskResultToLibrary(
                prefsManager,
                taskId.value,
                f.name,
                "音频"
            )
            // Success gives a fixed message, while failure shows the exception's message, or a
            // fixed fallback text when that message is null.
            status.value = result.fold(
                onSuccess = { "已加入网站素材库" },
                onFailure = { it.message ?: "加入素材库失败" }
            )
        }
    }
}
