/*
 * Reports export progress by polling a transformer until a shared completion signal resolves, then
 * returns that signal's value: null on success or the export's error. The reference is read again
 * on each pass, so the transformer may be set after polling starts, and no progress is reported
 * while it is null.
 */
package com.calsatec.data

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class ExportCompositionProgressLoop(
    private val completion: CompletableDeferred<Throwable?>,
    private val onProgress: (Int) -> Unit,
    private val transformer: Ref.ObjectRef<Transformer?>,
) {
    suspend fun run(): Throwable? {
        val progress = ProgressHolder()
        // Polls the transformer's progress on the main thread every 500 ms until the export finishes.
        while (!completion.isCompleted) {
            val state = withContext(Dispatchers.Main) { transformer.element?.getProgress(progress) }
            if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                // Capped at 99, so 100 is never reported while polling.
                onProgress(progress.progress.coerceIn(0, 99))
            }
            delay(500)
        }
        return completion.await()
    }
}
