/*
 * A merge progress callback that discards both the percentage and the label.
 */
package com.calsatec.data

internal object MergeIgnoredProgress : (Int, String) -> Unit {
    override fun invoke(progress: Int, label: String): Unit = Unit
}
