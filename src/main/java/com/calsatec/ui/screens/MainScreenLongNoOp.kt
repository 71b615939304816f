/*
 * Accepts a Long and ignores it, so invoking it changes no state.
 */
package com.calsatec.ui.screens

private class MainScreenLongNoOp : (Long) -> Unit {
    override fun invoke(p1: Long) = Unit
}
