/*
 * Key function for storyboard shots that returns each shot's id.
 */
package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot

internal object ShotIdKey : (StoryboardShot) -> Any? {
    override operator fun invoke(s: StoryboardShot): Any? = s.id
}
