/*
 * Hands cleanup for one task to ImageGenerationWorker.deleteTaskReferenceFiles, passing the
 * context and task id through unchanged.
 */
package com.calsatec.ui.screens

import android.content.Context
import com.calsatec.data.ImageGenerationWorker

internal suspend fun cleanUpTaskReferenceFiles(context: Context, taskId: String) {
    ImageGenerationWorker.deleteTaskReferenceFiles(context, taskId)
}
