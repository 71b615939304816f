/*
 * Gives Gson the full List<ImageGenerationTask> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.ImageGenerationTask

class ImageGenerationTaskListType : TypeToken<List<ImageGenerationTask>>()
