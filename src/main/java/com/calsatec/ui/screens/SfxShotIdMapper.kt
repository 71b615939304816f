/*
 * Keys a shot by its id with an sfx_ prefix, so id 7 gives sfx_7.
 */
package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot

@Suppress("NOTHING_TO_INLINE")
private inline fun SfxShotIdMapper() = { shot: StoryboardShot -> "sfx_${shot.id}" }
