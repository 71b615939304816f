/*
 * A progress callback that ignores every percentage it receives.
 */
package com.calsatec.data

internal object ExportCompositionProgress : (Int) -> Unit {
    override fun invoke(progressPercent: Int): Unit = Unit
}
