/*
 * Builds lazy-list keys for shots from the prefix "generation_" plus the shot id.
 */
package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot

private object ShotGenerationKey : (StoryboardShot) -> Any {
    override fun invoke(item: StoryboardShot): Any = "generation_${item.id}"
}
