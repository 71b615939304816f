package com.calsatec.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calsatec.model.GeneratedImage
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus
import com.calsatec.model.UserVideoCapabilityProfile
import java.io.File

class PreferencesManager(private val context: Context) {

    /**
     * Renaming this file would orphan all previously stored preferences.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("ai_forge_prefs", Context.MODE_PRIVATE)
    private val gson: Gson = GsonBuilder().setLenient().create()

    fun getUserVideoCapabilityProfile(baseUrl: String, modelName: String): UserVideoCapabilityProfile? {
        if (baseUrl.isBlank() || modelName.isBlank()) return null
        val profileJson = prefs.getString(videoCapabilityProfileKey(baseUrl, modelName), null) ?: return null
        return runCatching {
            gson.fromJson(profileJson, UserVideoCapabilityProfile::class.java)
        }.getOrNull()
    }

    fun saveUserVideoCapabilityProfile(baseUrl: String, modelName: String, profile: UserVideoCapabilityProfile) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        prefs.edit()
            .putString(
                videoCapabilityProfileKey(baseUrl, modelName),
                gson.toJson(profile.copy(updatedAt = System.currentTimeMillis()))
            )
            .apply()
    }

    fun clearUserVideoCapabilityProfile(baseUrl: String, modelName: String) {
        prefs.edit()
            .remove(videoCapabilityProfileKey(baseUrl, modelName))
            .apply()
    }

    private fun manualCategoryStorageKey(baseUrl: String): String {
        return "manual_model_categories_${baseUrl.lowercase().trim().trimEnd('/').hashCode()}"
    }

    fun getManualModelCategories(baseUrl: String): Map<String, String> {
        val json = prefs.getString(manualCategoryStorageKey(baseUrl), null) ?: return emptyMap()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<Map<String, String>>() {}.type
            val loaded = gson.fromJson<Map<String, String>>(json, type) ?: emptyMap()
            // Values outside the four known categories are dropped when read.
            loaded.filterValues { it == "chat" || it == "image" || it == "video" || it == "audio" }
        } catch (_: Exception) { emptyMap() }
    }

    fun saveManualModelCategory(baseUrl: String, modelName: String, category: String) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val current = getManualModelCategories(baseUrl).toMutableMap()
        // Any other category value removes the manual override for that model.
        if (category == "chat" || category == "image" || category == "video" || category == "audio") {
            current[modelName] = category
        } else {
            current.remove(modelName)
        }
        prefs.edit().putString(manualCategoryStorageKey(baseUrl), gson.toJson(current)).apply()
    }

    fun saveGeneratedImages(images: List<GeneratedImage>) {
        synchronized(generatedImagesLock) {
            prefs.edit()
                .putString(accountStorageKey("generated_images"), gson.toJson(images.take(200)))
                .commit()
        }
    }

    fun getGeneratedImages(): List<GeneratedImage> {
        synchronized(generatedImagesLock) {
            val json = prefs.getString(accountStorageKey("generated_images"), null) ?: return emptyList()
            val storedImages = runCatching {
                val type = object : com.google.gson.reflect.TypeToken<List<GeneratedImage>>() {}.type
                gson.fromJson<List<GeneratedImage>>(json, type) ?: emptyList()
            }.getOrNull() ?: return emptyList()
            // Reading also normalizes entries and writes them back when anything changed. The
            // images lock is held while the tasks lock is taken inside getImageGenerationTasks.
            return storedImages
                .let { images ->
                    val taskById = getImageGenerationTasks().associateBy { task -> task.id }
                    val imageApiConfigs = getImageApiConfigs()
                    images.map { image ->
                        val task = taskById[image.id]
                        val apiConfigId = image.apiConfigId.orEmpty().ifBlank {
                            task?.apiConfigId.orEmpty()
                        }
                        // Without a matching config id, use a built-in image config for the same model
                        val config = imageApiConfigs.firstOrNull { candidate -> candidate.id == apiConfigId }
                            ?: imageApiConfigs.firstOrNull { candidate ->
                                candidate.id.startsWith("builtin-image", ignoreCase = true) &&
                                    candidate.selectedModel.equals(image.modelName, ignoreCase = true)
                            }
                        val generationProviderName = config
                            ?.takeIf { candidate -> candidate.id.startsWith("builtin-image", ignoreCase = true) }
                            ?.name
                            .orEmpty()
                        // The label comes from the first non-blank of: the built-in config name,
                        // the task label, the stored display name, then the raw model name.
                        val historyModelName = generationProviderName
                            .ifBlank { task?.displayModelLabel().orEmpty() }
                            .ifBlank { image.displayModelName.orEmpty() }
                            .ifBlank { image.modelName.orEmpty() }
                        // Gson can leave declared non-null fields as null, so each is coerced to
                        // an empty string before comparing or saving.
                        image.copy(
                            id = image.id.orEmpty(),
                            url = image.url.orEmpty(),
                            prompt = image.prompt.orEmpty(),
                            localPath = image.localPath.orEmpty().takeIf { path -> path.isNotBlank() },
                            modelName = image.modelName.orEmpty(),
                            displayModelName = historyModelName,
                            apiConfigId = apiConfigId,
                            quality = image.quality.orEmpty(),
                            ratio = image.ratio.orEmpty(),
                            billingStatus = image.billingStatus.orEmpty(),
                            serverTaskId = image.serverTaskId.orEmpty(),
                            referenceImagePaths = image.referenceImagePaths.orEmpty().filter { path ->
                                File(path).isFile
                            }.ifEmpty {
                                task?.referenceImagePaths
                                    .orEmpty()
                                    .filter { path -> File(path).isFile }
                            },
                            resultName = image.resultName.orEmpty(),
                            resultWarning = image.resultWarning.orEmpty()
                        )
                    }
                }
                .also { images ->
                    if (images != storedImages) saveGeneratedImages(images)
                }
                .sortedWith(compareByDescending<GeneratedImage> { it.timestamp }.thenByDescending { it.id })
        }
    }

    /**
     * The lock lives in the companion object, so every instance shares it, and re-entry from
     * getGeneratedImages and saveGeneratedImages on the same thread does not deadlock.
     */
    @Synchronized
    fun addGeneratedImage(image: GeneratedImage) {
        synchronized(generatedImagesLock) {
            // The new image goes first. An existing entry is dropped if it has the same id, or the
            // same serverTaskId when the new one's is non-blank. The 200 cap then keeps the new
            // image plus the 199 newest existing ones.
            val images = listOf(image) + getGeneratedImages().filter { existing ->
                existing.id != image.id &&
                    (image.serverTaskId.isBlank() || existing.serverTaskId != image.serverTaskId)
            }
            prefs.edit()
                .putString(accountStorageKey("generated_images"), gson.toJson(images.take(200)))
                .commit()
        }
    }

    fun updateGeneratedImages(transform: (List<GeneratedImage>) -> List<GeneratedImage>): List<GeneratedImage> {
        synchronized(generatedImagesLock) {
            val current = getGeneratedImages()
            // The transform result is capped at 200 and written synchronously only when it differs
            // from the current list.
            val updated = transform(current).take(200)
            if (updated != current) {
                prefs.edit().putString(accountStorageKey("generated_images"), gson.toJson(updated)).commit()
            }
            return updated
        }
    }

    fun deleteGeneratedImage(id: String): List<GeneratedImage> {
        return updateGeneratedImages { images -> images.filterNot { image -> image.id == id } }
    }

    @Synchronized
    fun getImageGenerationTasks(): List<ImageGenerationTask> {
        synchronized(imageGenerationTasksLock) {
            val json = prefs.getString(accountStorageKey("image_generation_tasks"), null) ?: return emptyList()
            val result = runCatching {
                val type = object : com.google.gson.reflect.TypeToken<List<ImageGenerationTask>>() {}.type
                val configsById = getImageApiConfigs().associateBy { config -> config.id }
                // Tasks with a blank id are discarded, and a JSON null list becomes empty.
                gson.fromJson<List<ImageGenerationTask>>(json, type).orEmpty().filter { task ->
                    task.id.isNotBlank()
                }.map { task ->
                    val providerModelLabel = configsById[task.apiConfigId]
                        ?.takeIf { config -> config.id.startsWith("builtin-image", ignoreCase = true) }
                        ?.name
                        .orEmpty()
                        .ifBlank { task.displayModelLabel() }
                    task.copy(
                        resultName = task.resultName.orEmpty(),
                        modelLabel = providerModelLabel,
                        logLines = task.logLines.map { line ->
                            if (line.startsWith("模型：") || line.startsWith("模型:")) "模型：$providerModelLabel" else line
                        }
                    )
                }.sortedByDescending { task -> task.createdAt }
            }
            // Any parse or mapping failure yields an empty list rather than throwing.
            return result.getOrDefault(emptyList())
        }
    }

    @Synchronized
    fun saveImageGenerationTasks(tasks: List<ImageGenerationTask>) {
        synchronized(imageGenerationTasksLock) {
            // Queued and running tasks are always kept. Only finished tasks are limited to the 40
            // newest.
            val active = tasks.filter { task -> task.status == ImageGenerationTaskStatus.QUEUED || task.status == ImageGenerationTaskStatus.RUNNING }
            val finished = tasks.filterNot { task -> task in active }.sortedByDescending { task -> task.createdAt }.take(40)
            prefs.edit()
                .putString(accountStorageKey("image_generation_tasks"), gson.toJson((active + finished).distinctBy { it.id }))
                .apply()
        }
    }

    @Synchronized
    fun upsertImageGenerationTask(task: ImageGenerationTask) {
        synchronized(imageGenerationTasksLock) {
            // The upserted task replaces any entry with its id and is placed first.
            val tasks = getImageGenerationTasks().filterNot { it.id == task.id }
            saveImageGenerationTasks(listOf(task) + tasks)
        }
    }

    companion object {
        private val generatedImagesLock = Any()
        private val imageGenerationTasksLock = Any()
    }
}
