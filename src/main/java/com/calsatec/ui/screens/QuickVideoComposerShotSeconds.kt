/*
 * Maps a shot to its estimated remaining seconds, which may be null.
 */
package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot

private object QuickVideoComposerShotSeconds : (StoryboardShot) -> Int? {
    override fun invoke(shot: StoryboardShot): Int? = shot.estimatedRemainingSeconds
}
