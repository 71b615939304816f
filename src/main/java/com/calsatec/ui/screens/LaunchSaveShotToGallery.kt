/*
 * Starts SaveShotToGallery for one shot in a new coroutine on the given scope, so this no-argument
 * callback returns without waiting for the save to finish.
 */
package com.calsatec.ui.screens

import android.content.Context
import com.calsatec.model.StoryboardShot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchSaveShotToGallery(
    private val scope: CoroutineScope,
    private val context: Context,
    private val shot: StoryboardShot,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            SaveShotToGallery(context, shot)()
        }
    }
}
