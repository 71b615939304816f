/*
 * Makes the key "shot_<id>" from the shot's id; the index is ignored.
 */
package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot

private object ShotKeyFunction : (Int, StoryboardShot) -> Any {
    override fun invoke(index: Int, shot: StoryboardShot): Any {
return "shot_${shot.id}"
}
}
