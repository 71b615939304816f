/*
 * Singleton zero-argument callback that can be passed wherever a () -> Unit is required.
 */
package com.calsatec.ui.screens

internal object QuickVideoComposerEmptyAction : Function0<Unit> {
                    // Intentionally does nothing.
                    override fun invoke() {
}
}
