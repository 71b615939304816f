/*
 * Shows the account screen with the activity's preferences and invitation state, and on success
 * sets the shared sign-in flag and moves to the main route.
 */
package com.calsatec

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calsatec.ui.screens.AppAccountScreen

@Composable
internal fun AccountScreenEntry(
    activity: MainActivity,
    navController: NavHostController,
    isAuthenticated: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    AppAccountScreen(
        prefsManager = activity.prefsManager,
        invitationRevision = activity.invitationRevision,
        invitationLoading = activity.invitationLoading,
        invitationError = activity.invitationError,
        onAuthenticated = {
            isAuthenticated.value = true
            navController.navigate("main") {
                // Dropping the account entry means Back cannot return to sign-in after success.
                popUpTo("account") { inclusive = true }
                // Avoids stacking a second main destination on top of one.
                launchSingleTop = true
            }
        },
    )
}
