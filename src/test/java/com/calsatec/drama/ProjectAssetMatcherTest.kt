package com.calsatec.drama

import com.calsatec.data.ProjectAssetMatcher
import com.calsatec.model.DramaCharacter
import com.calsatec.model.ProjectAsset
import com.calsatec.model.StoryboardShot
import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectAssetMatcherTest {
    private val shots = listOf(
        StoryboardShot(id = "s1", order = 0, visualPrompt = "林夏走进旧仓库"),
        StoryboardShot(id = "s2", order = 1, visualPrompt = "雨停了", dialogue = "林夏：走吧")
    )
    private val characters = listOf(DramaCharacter(id = "c1", name = "林夏"))
    private val assets = listOf(
        ProjectAsset(id = "a1", name = "旧仓库", referenceAssetIds = listOf("r1")),
        ProjectAsset(id = "a2", name = "雨停", episodeIds = listOf("other-episode"))
    )

    @Test
    fun namesInShotsAreMatchedAndAcceptedMatchesBecomeMentionsAndReferences() {
        val matches = ProjectAssetMatcher.findMatches(shots, characters, assets, "e1")

        // The asset bound to another episode is not offered.
        assertEquals(setOf("s1|character|c1", "s1|project_asset|a1", "s2|character|c1"), matches.map { it.key }.toSet())
        assertEquals("对白中出现“林夏”", matches.single { it.shotId == "s2" }.evidence)

        val applied = ProjectAssetMatcher.applyMatches(shots, matches, setOf("s1|character|c1", "s1|project_asset|a1"))
        assertEquals("@林夏 走进@旧仓库", applied[0].visualPrompt)
        assertEquals(listOf("c1"), applied[0].characterIds)
        // Assets add their reference images, never their own id.
        assertEquals(listOf("r1"), applied[0].referenceAssetIds)
        assertEquals(shots[1], applied[1])
        // A name found only in the dialogue is mentioned at the end of the visual prompt.
        assertEquals("雨停了 @林夏", ProjectAssetMatcher.applyMatches(shots, matches, setOf("s2|character|c1"))[1].visualPrompt)
    }
}
