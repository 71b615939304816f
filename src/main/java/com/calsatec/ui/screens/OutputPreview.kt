/*
 * Pairs one episode output version with one storyboard shot; the class is visible only inside this
 * file.
 */
package com.calsatec.ui.screens

import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.StoryboardShot

private data class OutputPreview(val version: EpisodeOutputVersion, val shot: StoryboardShot)
