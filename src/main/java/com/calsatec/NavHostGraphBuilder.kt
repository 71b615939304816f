/*
 * Registers the account and main routes on a navigation graph. Account hands its rendering to
 * AccountScreenEntry, and main shows MainScreen, whose logout callback clears isAuthenticated.
 */
package com.calsatec

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.calsatec.ui.screens.MainScreen
import kotlinx.coroutines.launch

internal class NavHostGraphBuilder(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val isAuthenticated: MutableState<Boolean>,
    private val shortDramaEnabled: MutableState<Boolean>,
) : (NavGraphBuilder) -> kotlin.Unit {
    override fun invoke(navGraphBuilder: NavGraphBuilder) {
        navGraphBuilder.composable("account") { entry ->
            AccountScreenEntry(activity, navController, isAuthenticated, this, entry)
        }
        navGraphBuilder.composable("main") {
            MainScreen(
                prefsManager = activity.prefsManager,
                shortDramaEnabled = shortDramaEnabled.value,
                onLogout = {
                    activity.lifecycleScope.launch {
                        // Launched in the activity's lifecycleScope, so the logout keeps running
                        // after MainScreen leaves composition and is cancelled only with the
                        // activity.
                        com.calsatec.data.AppAccountApi.logout(activity.prefsManager)
                        // Reached only after logout returns normally, so an exception from it
                        // leaves isAuthenticated true.
                        isAuthenticated.value = false
                    }
                }
            )
        }
    }
}
