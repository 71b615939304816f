/*
 * Checks what StoryboardVideoParameterSupportResolver offers for a model and how
 * VideoRequestPlanner.normalize rewrites a shot, with the Robolectric application as context and
 * no screen. Three sources are compared: a custom config whose model is absent from the manifest,
 * the same config once a user profile is saved for it, and a server-managed config with its own
 * lists. The planner case contrasts an unknown model, a resolved capability and the server-managed
 * flag.
 */
package com.calsatec.video

import com.calsatec.data.CapabilityRepository
import com.calsatec.data.PreferencesManager
import com.calsatec.data.StoryboardVideoParameterSupportResolver
import com.calsatec.data.VideoRequestPlanner
import com.calsatec.model.ModelCapability
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.UserVideoCapabilityProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which ratios, resolutions and durations the quick video composer offers for a model. */
@RunWith(RobolectricTestRunner::class)
class VideoCapabilityRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A custom config whose selected model has no manifest entry.
     */
    private val custom = MotionApiConfig(id = "c1", baseUrl = "https://video.example/v1", provider = "generic", selectedModel = "any-video-model")

    @Test
    fun aCustomModelOutsideTheManifestGetsTheGenericListsUntilAUserProfileNamesItsOwn() {
        val generic = StoryboardVideoParameterSupportResolver.resolve(context, custom)
        // With no profile, the generic ratio list is offered with "auto" first, and the duration
        // list is empty.
        assertEquals(listOf("auto", "1:1", "3:4", "4:3", "4:5", "9:16", "16:9", "21:9"), generic.ratios)
        assertEquals(emptyList<Int>(), generic.durationsSeconds)

        // The profile is keyed by base URL and model, and saving it changes what the next resolve
        // returns.
        PreferencesManager(context).saveUserVideoCapabilityProfile(
            custom.baseUrl, custom.selectedModel, UserVideoCapabilityProfile(ratios = listOf("21:9"), durationsSeconds = listOf(10, 0, 4, 10))
        )
        val user = StoryboardVideoParameterSupportResolver.resolve(context, custom)
        // "auto" is still put in front of the profile's single ratio.
        assertEquals(listOf("auto", "21:9"), user.ratios)
        // Traced: [10, 0, 4, 10] drops the zero and the repeated 10, then sorts to [4, 10].
        assertEquals(listOf(4, 10), user.durationsSeconds)
        // 7 is three away from both 4 and 10, and the expected pick is 4.
        assertEquals(4, user.adaptDuration(7))
    }

    @Test
    fun aServerManagedModelOffersItsConfiguredValuesWithoutAuto() {
        val managed = MotionApiConfig(
            id = "stub-video", serverManaged = true, selectedModel = "stub-video",
            builtInVideoRatios = listOf("9:16", "9:16 "), builtInVideoResolutions = listOf("1080P"), builtInVideoDurations = listOf(10, 5),
        )
        // Here "9:16 " is trimmed and merges with "9:16", "1080P" is lowercased, [10, 5] is sorted
        // to [5, 10], and no "auto" is added.
        val support = StoryboardVideoParameterSupportResolver.resolve(context, managed)
        assertEquals(listOf("9:16"), support.ratios)
        assertEquals(listOf("1080p"), support.resolutions)
        assertEquals(listOf(5, 10), support.durationsSeconds)
    }

    @Test
    fun thePlannerMovesUnsupportedValuesToSupportedOnesExceptForServerManagedModels() {
        // Loads the manifest the planner checks model ids against.
        val manifest = CapabilityRepository.get(context).load()
        val shot = StoryboardShot(ratio = "21:9", resolution = "1440p", durationSeconds = 5)
        val capability = ModelCapability(id = "m", ratios = listOf("16:9", "9:16"), resolutions = listOf("720p", "1080p"))
        // An unknown model with no resolved capability returns the shot unchanged.
        assertEquals(shot, VideoRequestPlanner.normalize(manifest, shot, "any-video-model", custom.baseUrl))
        // 21:9 is not in [16:9, 9:16], so it becomes "auto". 1440p is not in [720p, 1080p], so it
        // becomes 1080p, the highest listed.
        val planned = VideoRequestPlanner.normalize(manifest, shot, "m", custom.baseUrl, resolvedCapability = capability)
        assertEquals("auto", planned.ratio)
        assertEquals("1080p", planned.resolution)
        // serverManaged leaves even an unknown model's values exactly as given.
        assertEquals(shot, VideoRequestPlanner.normalize(manifest, shot, "any-video-model", custom.baseUrl, serverManaged = true))
    }
}
