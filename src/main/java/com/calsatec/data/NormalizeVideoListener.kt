package com.calsatec.data

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * 等待 Media3 Transformer 预处理完成（CountDownLatch 同步封装）。
 */
internal class NormalizeVideoListener(
    private val completed: CountDownLatch,
    private val failed: Ref.ObjectRef<Throwable?>
) : Transformer.Listener {
    /**
     * Success leaves failed untouched, so the waiter reads success as failed still holding what
     * the caller set.
     */
    override fun onCompleted(composition: Composition, result: ExportResult) = completed.countDown()
    override fun onError(
        composition: Composition,
        result: ExportResult,
        exception: ExportException
    ) {
        // Store the exception before releasing the latch so the woken thread sees it.
        failed.element = exception
        completed.countDown()
    }
}
