/*
 * Tests which reference image ids StoryboardReferenceResolver returns for a shot. By default it
 * keeps only ids whose character, asset or frame is mentioned with @ in the visual prompt. It
 * orders them first frame, then the prompt's other mentions, then last frame, and caps the list at
 * maxImages.
 */
package com.calsatec.drama

import com.calsatec.data.StoryboardReferenceResolver
import com.calsatec.model.DramaCharacter
import com.calsatec.model.ProjectAsset
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import org.junit.Assert.assertEquals
import org.junit.Test

class StoryboardReferenceResolverTest {
    /**
     * Every name here is a reference asset of the project, so "gone" is the only unknown id the
     * shot lists. The character and the asset each point at one image.
     */
    private val project = VideoProject(
        id = "p",
        referenceAssets = listOf("face", "room", "first", "last", "loose").map { VideoReferenceAsset(id = it, name = it) },
        characters = listOf(DramaCharacter(id = "c", name = "林夏", referenceAssetIds = listOf("face"))),
        projectAssets = listOf(ProjectAsset(id = "a", name = "旧仓库", referenceAssetIds = listOf("room")))
    )

    @Test
    fun onlyMentionedReferencesAreSentFirstFrameBodyLastFrameWithinTheLimit() {
        val shot = StoryboardShot(
            id = "s",
            visualPrompt = "@首帧 @林夏 走进@旧仓库，@尾帧",
            referenceAssetIds = listOf("first", "face", "room", "loose", "last", "gone"),
            firstFrameReferenceAssetId = "first",
            lastFrameReferenceAssetId = "last"
        )
        // "loose" is never mentioned and "gone" is not in the project.
        assertEquals(listOf("first", "face", "room", "last"), StoryboardReferenceResolver.resolve(project, shot))
        // One slot stays for the last frame.
        assertEquals(listOf("first", "face", "last"), StoryboardReferenceResolver.resolve(project, shot, maxImages = 3))
        // With requireExplicitMentions off, every shot reference the project knows is kept in the
        // shot's own order, including the unmentioned "loose". The unknown "gone" is still
        // dropped.
        assertEquals(
            listOf("first", "face", "room", "loose", "last"),
            StoryboardReferenceResolver.resolve(project, shot, requireExplicitMentions = false)
        )
        // ASCII punctuation ends a mention too.
        val ascii = StoryboardShot(id = "t", visualPrompt = "@林夏, 走进@旧仓库.", referenceAssetIds = listOf("face", "room"))
        assertEquals(listOf("face", "room"), StoryboardReferenceResolver.resolve(project, ascii))
    }
}
