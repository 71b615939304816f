/*
 * Builds the activity's root screen: a full-size surface holding a column with an account status
 * bar, the navigation host and the dialogs drawn over it. Login, legal-acceptance, announcement
 * and feature-flag values are created once here as Compose state. The state objects themselves are
 * handed to helper functions and to the nav graph builder, so those can read the latest value and
 * write it back. Three effects keyed on the login flag request notification permission, redirect
 * navigation and sync capabilities. A fourth effect, keyed on route, legal acceptance, login flag
 * and login progress, runs the announcement check.
 */
package com.calsatec

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.calsatec.data.AppAccountApi
import com.calsatec.data.CapabilityRepository
import com.calsatec.data.RemoteContentRepository
import com.calsatec.model.RemoteContentItem
import com.calsatec.ui.components.AccountConnectionStatus
import com.calsatec.ui.components.AppReleasePrompt
import com.calsatec.ui.components.ProvideDeletableTextToolbar
import com.calsatec.ui.screens.LegalAgreementDialog
import com.calsatec.ui.screens.RemoteAnnouncementDialog

/**
 * Wraps the activity so its screen content can be an object that is invoked as a composable.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        ProvideDeletableTextToolbar {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // A Column is used so the nav host can take weight(1f), leaving the status bar and
                // release prompt at their natural heights.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val navController = rememberNavController()
                    val navBackStackEntry by navController.currentBackStackEntryAsState()
                    // Null until the graph has a current destination; it becomes an empty string
                    // when passed to announcementCheck.
                    val currentRoute = navBackStackEntry?.destination?.route
                    val contentRepository = remember { RemoteContentRepository.get(activity) }
                    val capabilityRepository = remember { CapabilityRepository.get(activity) }
                    // Logged in means AppAccountApi.current returns a non-null account. The
                    // MutableState object is kept separately so helpers can receive the holder,
                    // not a snapshot value.
                    val isLoggedInState = remember { mutableStateOf(AppAccountApi.current(activity.prefsManager) != null) }
                    var isLoggedIn by isLoggedInState
                    // Chosen once on first composition, so later login changes never alter the
                    // start destination; moving between routes afterwards is left to
                    // accountRedirect.
                    val startRoute = remember { if (isLoggedIn) "main" else "account" }
                    // rememberSaveable keeps this flag across activity recreation, while the plain
                    // remember values are rebuilt from preferences and repositories.
                    val showLegalAgreementState = rememberSaveable { mutableStateOf(false) }
                    val showLegalAgreement by showLegalAgreementState
                    val hasAcceptedLegalDocumentsState = remember {
                        mutableStateOf(activity.prefsManager.hasAcceptedLegalDocuments("2026-08-04"))
                    }
                    val hasAcceptedLegalDocuments by hasAcceptedLegalDocumentsState
                    val announcementItemState = remember { mutableStateOf<RemoteContentItem?>(null) }
                    val announcementItem by announcementItemState
                    // Passed into announcementCheck as a per-composition guard; it resets to false
                    // when this composition is recreated.
                    val announcementHandledThisLaunch = remember { mutableStateOf(false) }
                    val shortDramaEnabledState = remember { mutableStateOf(contentRepository.isShortDramaEnabled()) }
                    val loginInProgress by remember { mutableStateOf(false) }
                    // Saved across recreation, and exposed to the helper only through a getter and
                    // setter lambda.
                    var notificationPermissionRequested by rememberSaveable {
                        mutableStateOf(false)
                    }
                    // The launcher has to be registered during composition, before
                    // requestNotificationPermission can launch it; its result callback does
                    // nothing.
                    val notificationPermissionLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestPermission(),
                    ) { }
                    // isAuthenticated is a lambda, so the helper reads the login flag at the
                    // moment it checks, not the value captured when the effect started.
                    LaunchedEffect(isLoggedIn) {
                        if (isLoggedIn) {
                            requestNotificationPermission(
                                activity = activity,
                                notificationPermissionLauncher = notificationPermissionLauncher,
                                isAuthenticated = { isLoggedIn },
                                notificationPermissionRequested = { notificationPermissionRequested },
                                setNotificationPermissionRequested = { notificationPermissionRequested = it },
                            )
                        }
                    }
                    // Like the other isLoggedIn-keyed effects, this runs on first composition and
                    // is cancelled and restarted each time the flag flips.
                    LaunchedEffect(isLoggedIn) {
                        accountRedirect(
                            navController = navController,
                            isAuthenticated = isLoggedInState,
                        )
                    }
                    LaunchedEffect(isLoggedIn) {
                        syncAfterAuth(
                            activity = activity,
                            capabilityRepository = capabilityRepository,
                            isAuthenticated = isLoggedInState,
                        )
                    }
                    // Restarts when any of the four keys changes. The route is passed as a plain
                    // string, while the other values go in as state holders that the helper can
                    // read and set.
                    LaunchedEffect(
                        isLoggedIn,
                        currentRoute,
                        hasAcceptedLegalDocuments,
                        loginInProgress,
                    ) {
                        announcementCheck(
                            activity = activity,
                            remoteContentRepository = contentRepository,
                            currentRoute = currentRoute.orEmpty(),
                            isAuthenticated = isLoggedInState,
                            legalAccepted = hasAcceptedLegalDocumentsState,
                            showLegalAgreement = showLegalAgreementState,
                            announcementHandledThisLaunch = announcementHandledThisLaunch,
                            shortDramaEnabled = shortDramaEnabledState,
                            remoteAnnouncement = announcementItemState,
                        )
                    }

                    // onExpired sets the login flag to false, which restarts every effect keyed on
                    // isLoggedIn, including the account redirect.
                    AccountConnectionStatus(
                        preferences = activity.prefsManager,
                        authenticated = isLoggedIn,
                        onExpired = { isLoggedIn = false },
                    )
                    // The graph builder receives the same login and short-drama state holders, so
                    // screens inside it share one source for those values.
                    NavHost(
                        navController = navController,
                        startDestination = startRoute,
                        modifier = Modifier.weight(1f),
                        builder = NavHostGraphBuilder(
                            activity = activity,
                            navController = navController,
                            isAuthenticated = isLoggedInState,
                            shortDramaEnabled = shortDramaEnabledState,
                        ),
                    )

                    // The legal dialog appears only when its flag is set and the main route is
                    // showing. Declining calls finishAffinity, which closes this activity and
                    // those below it in the task.
                    if (showLegalAgreement && currentRoute == "main") {
                        LegalAgreementDialog(
                            requireAcceptance = true,
                            onAccept = AcceptLegalAction(activity, hasAcceptedLegalDocumentsState, showLegalAgreementState),
                            onDecline = { activity.finishAffinity() },
                        )
                    }

                    // The item stays in state while the legal dialog is up or the user is logged
                    // out, so it appears once both conditions clear. Dismissing runs
                    // ClearRemoteAnnouncement, and confirming runs MuteAnnouncementToday with this
                    // item.
                    announcementItem?.takeIf { !showLegalAgreement && isLoggedIn }?.let { item ->
                        RemoteAnnouncementDialog(
                            item = item,
                            onDismiss = ClearRemoteAnnouncement(announcementItemState),
                            onConfirm = MuteAnnouncementToday(activity, item, announcementItemState),
                        )
                    }

                    // Placed last in the column, so it is composed after the nav host and the
                    // dialogs.
                    AppReleasePrompt(prefsManager = activity.prefsManager)
                }
            }
        }
    }
}
