package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

/**
 * Appends one log line, then keeps only the newest 120 entries.
 */
private val CancelledTaskCopier: (ImageGenerationTask) -> ImageGenerationTask = { current ->
    current.copy(
        status = ImageGenerationTaskStatus.CANCELLED,
        resultText = "已移除本地查询",
        logLines = (current.logLines + "已移除本地查询；未向上游发送取消请求").takeLast(120)
    )
}
