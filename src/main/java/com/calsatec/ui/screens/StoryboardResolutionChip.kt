package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.model.ModelCapability
import com.calsatec.model.StoryboardShot

// Item content for the resolution choices of a storyboard shot
fun storyboardResolutionChip(
    items: List<Any?>,
    shot: StoryboardShot,
    capability: ModelCapability?,
    resolutionOptions: List<Any?>,
    onParametersChange: (Any?) -> Any?
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val option = items[index] as String
    VideoChoiceChip(
        text = videoParameterLabel(option),
        selected = shot.resolution == option,
        enabled = capability == null || option == "auto" || option in resolutionOptions,
        onClick = StoryboardResolutionAction(onParametersChange, shot, option)
    )
}
