package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot

// Key for the audio list item of a shot
internal class AudioShotKey : (StoryboardShot) -> Any {
    override operator fun invoke(shot: StoryboardShot): String {
        // Shot id "s1" yields "audio_shot_s1", so the key follows the shot id.
        return "audio_shot_" + shot.id
    }
}
