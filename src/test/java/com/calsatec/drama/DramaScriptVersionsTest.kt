/*
 * Checks applyAnalysisDraft and DramaScriptStageUpdated together on a plain episode value, with no
 * storage or UI. Applying each draft records a script version and replaces the episode's script,
 * shots and warning. Restoring a version rebuilds the episode from it without adding another
 * version.
 */
package com.calsatec.drama

import com.calsatec.model.DramaAnalysisDraft
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.ui.screens.DramaScriptStageUpdated
import com.calsatec.ui.screens.applyAnalysisDraft
import org.junit.Assert.assertEquals
import org.junit.Test

class DramaScriptVersionsTest {
    @Test
    fun eachAppliedDraftBecomesAVersionAndRestoringOneBringsBackItsScriptAndShots() {
        val first = DramaAnalysisDraft(
            id = "d1", name = "AI 分析", analysisMode = "AI 分析", sourceScript = "甲", episodeTitle = "雨夜",
            structuredScript = "s1", shots = listOf(StoryboardShot(id = "a"))
        )
        val second = first.copy(
            id = "d2", sourceScript = "乙", episodeTitle = "", structuredScript = "s2",
            shots = listOf(StoryboardShot(id = "b"), StoryboardShot(id = "c")), warning = "部分字段缺失"
        )
        // The drafts are applied in order, so the second one's script, shots and warning end up
        // current, while both scripts stay as versions.
        val episode = applyAnalysisDraft(applyAnalysisDraft(DramaEpisode(id = "e", title = "第1集"), first), second)

        assertEquals(listOf("甲", "乙"), episode.scriptVersions.map { it.originalScript })
        assertEquals("乙", episode.script)
        // A draft without a title keeps the episode's.
        assertEquals("雨夜", episode.title)
        assertEquals(listOf("b", "c"), episode.shots.map { it.id })
        assertEquals("部分字段缺失", episode.lastScriptAnalysisWarning)

        // DramaScriptStageUpdated(version) yields an episode-to-episode function. Restoring clears
        // the warning and leaves the version count at 2.
        val restored = DramaScriptStageUpdated(episode.scriptVersions[0]).invoke(episode)
        assertEquals("甲", restored.script)
        assertEquals("s1", restored.structuredScript)
        assertEquals(listOf("a"), restored.shots.map { it.id })
        assertEquals(episode.scriptVersions[0].id, restored.currentScriptVersionId)
        assertEquals("", restored.lastScriptAnalysisWarning)
        assertEquals(2, restored.scriptVersions.size)
    }
}
