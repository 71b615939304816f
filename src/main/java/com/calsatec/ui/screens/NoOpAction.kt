/*
 * A shared no-argument handler that does nothing when invoked.
 */
package com.calsatec.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
