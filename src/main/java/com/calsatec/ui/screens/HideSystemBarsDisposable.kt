/*
 * Ends a disposable effect without any cleanup, since dispose has an empty body.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class HideSystemBarsDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
