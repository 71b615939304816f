/*
 * Cancels the export of the transformer in the shared reference, or does nothing while that
 * reference is null.
 */
package com.calsatec.data

import androidx.media3.transformer.Transformer
import kotlin.jvm.internal.Ref

internal class ExportCompositionCancelOnCancellation(
    private val transformer: Ref.ObjectRef<Transformer?>,
) {
    fun run() {
        transformer.element?.cancel()
    }
}
