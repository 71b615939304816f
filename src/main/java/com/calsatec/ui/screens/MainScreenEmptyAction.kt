/*
 * A no-argument callback whose invoke returns Unit and changes no state.
 */
package com.calsatec.ui.screens

private class MainScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
