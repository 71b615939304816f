package com.calsatec.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteChatModels
import com.calsatec.model.ImageReverseTaskStatus
import kotlinx.coroutines.delay

// Header for the image-to-prompt screen: keeps the chosen image-reverse API and model,
// refreshes the remote chat models, tracks the elapsed time of the active task and opens the model picker.
@Composable
fun ImageToPromptHeaderState(prefsManager: PreferencesManager) {
    var showReverseModelPicker by remember { mutableStateOf(false) }
    var selectedReverseApiId by rememberSaveable { mutableStateOf("") }
    var selectedReverseModel by rememberSaveable { mutableStateOf("") }
    var providerRefreshVersion by remember { mutableIntStateOf(0) }
    var timerNowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // Runs once per entry into composition. The queued or running task's API and model take
    // precedence over the saved selection.
    LaunchedEffect(Unit) {
        val activeTask = prefsManager.getImageReverseTasks().firstOrNull { task ->
            task.status == ImageReverseTaskStatus.QUEUED || task.status == ImageReverseTaskStatus.RUNNING
        }
        // A blank id means no task is tracked, which stops the ticking loop and hides the timer.
        ImageReverseTaskHolder.id = activeTask?.id.orEmpty()
        if (activeTask != null) {
            selectedReverseApiId = activeTask.apiConfigId
            selectedReverseModel = activeTask.modelName
            ImageReverseSelectionStore.saveTask(activeTask.apiConfigId, activeTask.modelName)
        } else {
            prefsManager.getImageReverseSelection()?.let { (apiConfigId, modelName) ->
                selectedReverseApiId = apiConfigId
                selectedReverseModel = modelName
                ImageReverseSelectionStore.saveTask(apiConfigId, modelName)
            }
        }
        // A failing refresh is swallowed, so the selection restored above still stands.
        runCatching { RemoteChatModels.refresh(prefsManager) }
    }

    // Restarts whenever recomposition sees a different tracked id.
    LaunchedEffect(ImageReverseTaskHolder.id) {
        if (ImageReverseTaskHolder.id.isBlank()) return@LaunchedEffect
        // Ticks the timer once a second until the tracked task disappears.
        while (true) {
            // The loop ends once the tracked task is no longer stored.
            val task = prefsManager.getImageReverseTasks().firstOrNull { item -> item.id == ImageReverseTaskHolder.id } ?: return@LaunchedEffect
            // Only queued or running tasks advance the clock, so the elapsed time freezes when the
            // task leaves those states.
            if (task.status == ImageReverseTaskStatus.QUEUED || task.status == ImageReverseTaskStatus.RUNNING) timerNowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }

    DisposableEffect(prefsManager) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "api_configs" || key == "api_configs_secure" || key == "current_chat_api") providerRefreshVersion += 1
        }
        prefsManager.prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefsManager.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    val providers = remember(providerRefreshVersion) { (prefsManager.getChatApiConfigs().let { configs -> if (prefsManager.showCustomApiConfig()) configs else configs.filter { it.isServerManagedChatApi() } }) }
    val modelOptions = remember(providers) { providers.flatMap { api -> collectImageReverseModels(api).map { model -> ImageReverseModelChoice(api, model) } } }
    // Fallback order is the saved pair, then the API's own selected model, then the first option.
    // The result is null if there are no options.
    val selectedChoice = modelOptions.firstOrNull { it.api.id == selectedReverseApiId && it.model == selectedReverseModel } ?: modelOptions.firstOrNull { it.model == it.api.selectedModel } ?: modelOptions.firstOrNull()

    val currentTimeMs = timerNowMs
    val activeTaskId = ImageReverseTaskHolder.id
    val displayElapsedSeconds = remember(currentTimeMs, activeTaskId) {
        val activeTask = if (ImageReverseTaskHolder.id.isBlank()) null else prefsManager.getImageReverseTasks().firstOrNull { task -> task.id == ImageReverseTaskHolder.id }
        val startedAt = activeTask?.createdAt ?: timerNowMs
        ((timerNowMs - startedAt).coerceAtLeast(0L)) / 1_000L
    }
    // The timer stays hidden during the first second.
    val showTimer = ImageReverseTaskHolder.id.isNotBlank() && displayElapsedSeconds > 0L
    ImageReverseModelSelector(
        selectedChoice = selectedChoice,
        showTimer = showTimer,
        elapsedSeconds = displayElapsedSeconds,
        onClick = { showReverseModelPicker = true }
    )

    if (showReverseModelPicker) {
        ImageReverseModelPickerDialog(
            choices = modelOptions,
            selected = selectedChoice,
            onDismiss = { showReverseModelPicker = false },
            onPick = { choice ->
                selectedReverseApiId = choice.api.id
                selectedReverseModel = choice.model
                ImageReverseSelectionStore.save(prefsManager, choice)
                showReverseModelPicker = false
            }
        )
    }
}
