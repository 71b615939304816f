/*
 * Cancels whichever transformer the shared reference currently holds; a null reference makes this
 * a no-op.
 */
package com.calsatec.data

import androidx.media3.transformer.Transformer
import kotlin.jvm.internal.Ref

internal class ExportCompositionCancelOnFailure(
    private val transformer: Ref.ObjectRef<Transformer?>,
) {
    fun run() {
        transformer.element?.cancel()
    }
}
