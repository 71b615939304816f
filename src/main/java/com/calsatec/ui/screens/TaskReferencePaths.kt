package com.calsatec.ui.screens

import android.content.Context
import com.calsatec.model.ImageGenerationTask

/**
 * 为任务复制参考图，并返回复制后的路径。
 * @param context 上下文环境。
 * @param taskId 任务标识。
 * @param task 任务对象。
 */
fun taskReferencePaths(
    context: Context,
    taskId: String,
    task: ImageGenerationTask
): List<String> = copyTaskReferenceImagesForTask(context, taskId, task.referenceImagePaths)
