/*
 * Shows a top banner while the user is authenticated and the device is offline, the account
 * service reports a connection status, or the connection has just come back, and shows a dialog
 * when the session has expired. Device connectivity comes from two sources: a default-network
 * callback that holds back loss reports for a short delay, and a polling loop. Both sources write
 * through updateNetwork, which also raises the recovered flag. An effect clears that flag after
 * three seconds. The Retry button and the polling loop both call the same AppAccountApi checks, so
 * the banner reflects whichever ran last.
 */
package com.calsatec.ui.components

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AccountConnectionStatus(
    preferences: PreferencesManager,
    authenticated: Boolean,
    onExpired: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Lets the effect keyed on sessionExpired call the latest callback without restarting when the
    // caller passes a new lambda.
    val updatedOnExpired by rememberUpdatedState(onExpired)
    val connectionStatus by AppAccountApi.connectionStatus.collectAsState()
    val sessionExpired by AppAccountApi.sessionExpired.collectAsState()
    // Starts as true so no offline banner flashes before the first check, which the
    // DisposableEffect runs immediately.
    var networkAvailable by remember { mutableStateOf(true) }
    var checking by remember { mutableStateOf(false) }
    var recovered by remember { mutableStateOf(false) }
    val connectivityManager = remember(context) {
        context.getSystemService(ConnectivityManager::class.java)!!
    }

    // Requires an active network that reports internet capability; a null network or null
    // capabilities gives false.
    fun isNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Marks the connection as recovered when going from offline to online.
    fun updateNetwork(available: Boolean) {
        if (!networkAvailable && available) recovered = true
        networkAvailable = available
    }

    DisposableEffect(context) {
        networkAvailable = isNetworkAvailable()
        var debounceJob: Job? = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            // When a capabilities event already reports internet, the query is skipped; otherwise
            // the current default network is queried again. All handling runs on the composition
            // scope, so the state writes happen there.
            fun update(available: Boolean? = null) {
                scope.launch {
                    val reachable = available == true || isNetworkAvailable()
                    if (!reachable) {
                        // Wait briefly before reporting a loss, so short network switches are ignored.
                        if (debounceJob?.isActive == true) return@launch
                        // Re-reads the network after the delay, so a loss is reported only if it
                        // persists; for example, onLost followed by onAvailable within 1.5 s
                        // cancels this job on the reachable branch.
                        debounceJob = scope.launch {
                            delay(1_500)
                            updateNetwork(isNetworkAvailable())
                        }
                    } else {
                        // A reachable event cancels any pending loss report.
                        debounceJob?.cancel()
                        updateNetwork(true)
                    }
                }
            }

            override fun onAvailable(network: Network) = update()
            override fun onLost(network: Network) = update()
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) = update(
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            )
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose {
            // Cancelling here stops a pending job from writing state after the effect is gone.
            debounceJob?.cancel()
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    LaunchedEffect(sessionExpired) {
        // The effect runs on every change of sessionExpired, but only a change to true triggers
        // the callback.
        if (sessionExpired) updatedOnExpired()
    }

    // Because the effect is keyed on recovered, each new recovery after the flag was cleared
    // starts a fresh three-second timer.
    LaunchedEffect(recovered) {
        if (recovered) {
            delay(3_000)
            recovered = false
        }
    }

    LaunchedEffect(authenticated, lifecycleOwner) {
        if (!authenticated) return@LaunchedEffect
        // While started, poll the connection every 5 s and validate the session at most once a minute.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Declared inside the repeated block, so it resets to 0 each time the lifecycle
            // re-enters STARTED, and the first online pass validates immediately.
            var nextValidation = 0L
            while (true) {
                val networkConnected = isNetworkAvailable()
                // The service is asked only when the device looks offline, the callback state is
                // offline, or the service already reports a status. Otherwise the service is
                // assumed reachable without a network call.
                val serviceConnected = if (
                    !networkConnected || !networkAvailable ||
                    AppAccountApi.connectionStatus.value.isNotBlank()
                ) {
                    AppAccountApi.checkConnection(preferences)
                } else {
                    true
                }
                // Counts the device as online if either the device network or the service is
                // reachable.
                updateNetwork(networkConnected || serviceConnected)
                val now = SystemClock.elapsedRealtime()
                if (networkAvailable && now >= nextValidation) {
                    AppAccountApi.ensureValid(preferences)
                    // For example, a validation at elapsed time 100000 ms sets the next one to
                    // 160000 ms, so with the 5 s delay, roughly every twelfth pass validates.
                    nextValidation = now + 60_000
                }
                delay(5_000)
            }
        }
    }

    // Priority order: the offline message wins over the service status, and the service status
    // wins over the recovery notice.
    val statusText = when {
        !networkAvailable -> "网络连接已断开，联网后可重试"
        connectionStatus.isNotBlank() -> connectionStatus
        recovered -> "网络连接已恢复"
        else -> ""
    }

    if (authenticated && statusText.isNotBlank()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            contentAlignment = Alignment.TopCenter
        ) {
            // Primary colors are used only for the plain recovery notice; every other message uses
            // error colors.
            val info = recovered && networkAvailable && connectionStatus.isBlank()
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                color = if (info) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.errorContainer
                },
                contentColor = if (info) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onErrorContainer
                },
                tonalElevation = 3.dp
            ) {
                Row(
                    modifier = Modifier.padding(start = 12.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = statusText,
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp
                    )
                    // Disabled while a check runs, so checks cannot overlap; the finally block
                    // re-enables the button even if the check throws or is cancelled.
                    TextButton(
                        enabled = !checking,
                        onClick = {
                            scope.launch {
                                checking = true
                                try {
                                    val validated = AppAccountApi.checkConnection(preferences)
                                    updateNetwork(isNetworkAvailable() || validated)
                                    // Validates the session only if the service answered.
                                    if (validated) {
                                        AppAccountApi.ensureValid(preferences)
                                    }
                                } finally {
                                    checking = false
                                }
                            }
                        }
                    ) { Text(if (checking) "连接中" else "重试") }
                }
            }
        }
    }

    // The dialog has no buttons and does not depend on authenticated; dismissing it calls
    // dismissSessionExpired.
    if (sessionExpired) {
        AlertDialog(
            onDismissRequest = { AppAccountApi.dismissSessionExpired() },
            confirmButton = {},
            title = { Text("请重新登录") },
            text = { Text("当前登录状态已过期，请重新登录后继续使用。") }
        )
    }
}
