package com.calsatec.ui.screens

import android.content.Context
import com.calsatec.data.ImageGenerationWorker

/**
 * 删除任务的参考图文件。
 * @param context 上下文环境。
 * @param taskId 任务标识。
 */
fun cleanUpTaskReferenceFiles(
    context: Context,
    taskId: String
) = ImageGenerationWorker.deleteTaskReferenceFiles(context, taskId)
