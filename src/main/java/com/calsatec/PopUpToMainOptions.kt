/*
 * Navigation option that removes the back stack up to and including the "main" route.
 */
package com.calsatec

import androidx.navigation.NavOptionsBuilder

internal object PopUpToMainOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptions: NavOptionsBuilder) {
        navOptions.popUpTo("main") { inclusive = true }
    }
}
