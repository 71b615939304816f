package com.calsatec

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal fun accountRedirect(navController: NavHostController, isAuthenticated: MutableState<Boolean>) {
    // Signed-out users who land on the main route are sent to the account screen
    if (!isAuthenticated.value && navController.currentDestination?.route == "main") {
        navController.navigate("account") {
            // Dropping main from the back stack stops Back from returning to it.
            popUpTo("main") { inclusive = true }
        }
    }
}
