/*
 * Fails a batch with a fixed message that no usable cloud video service or model exists.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch

internal object MarkExecuteFailed : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return batch.copy(status = "failed", lastMessage = "未找到可用的云端视频服务或模型")
    }
}
