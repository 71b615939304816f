package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

/**
 * A task whose local query the user stopped: cancelled, with one log line appended, keeping only
 * the newest 120 entries.
 */
internal val CancelledTaskCopier: (ImageGenerationTask) -> ImageGenerationTask = { current ->
    current.copy(
        status = ImageGenerationTaskStatus.CANCELLED,
        message = "已移除本地查询",
        logs = (current.logs + "已移除本地查询；未向上游发送取消请求").takeLast(120)
    )
}
