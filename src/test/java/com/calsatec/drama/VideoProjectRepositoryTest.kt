/*
 * Exercises VideoProjectRepository against the workspace files in AccountStorage's "video"
 * directory. Checks mostly go through new instances, which shows the state lives on disk and not
 * in one object. It covers creating, renaming and adding episodes, and restoring a corrupt primary
 * file from its .lastgood copy. It also covers removing shots, and a save that keeps projects
 * absent from the snapshot.
 */
package com.calsatec.drama

import com.calsatec.data.AccountStorage
import com.calsatec.data.VideoProjectRepository
import com.calsatec.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoProjectRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A fake Android keystore is installed before each test, since Robolectric provides none of
     * its own.
     */
    @Before
    fun keyStore() = FakeAndroidKeyStore.install()

    private fun workspaceDir() = AccountStorage.directory(app, "video")

    @Test
    fun projectsAreCreatedEditedAndDeletedAcrossInstances() {
        // The title is trimmed of surrounding spaces, and a new project starts with one episode
        // named 第1集.
        val created = VideoProjectRepository(app).createProject("  雨夜  ")
        assertEquals("雨夜", created.title)
        assertEquals(listOf("第1集"), created.episodes.map { it.title })

        // A second instance reads what the first wrote: one set of workspace files.
        val other = VideoProjectRepository(app)
        other.upsertProject(other.load().projects.single().copy(title = "雨夜重逢"))
        // The !! fails the test if addEpisode returns no episode for this project id.
        val episode = other.addEpisode(created.id)!!
        assertEquals(listOf("雨夜重逢"), VideoProjectRepository(app).load().projects.map { it.title })
        assertEquals(listOf("第1集", episode.title), VideoProjectRepository(app).load().projects.single().episodes.map { it.title })

        val afterDelete = VideoProjectRepository(app).deleteProject(created.id)
        assertTrue(afterDelete.projects.isEmpty())
        assertTrue(VideoProjectRepository(app).load().projects.isEmpty())
    }

    @Test
    fun unreadablePrimaryIsRestoredFromTheLastGoodCopy() {
        val repository = VideoProjectRepository(app)
        val project = repository.createProject("备份")
        val primary = File(workspaceDir(), "video_workspace.json")
        // Creating the project has already left a .lastgood copy beside the primary. The test then
        // corrupts only the primary.
        assertTrue(File(workspaceDir(), "video_workspace.json.lastgood").isFile)
        primary.writeText("{ not json")

        assertEquals(listOf(project.id), repository.load().projects.map { it.id })
        // load() rewrote the primary from the backup.
        assertTrue(primary.readText().contains(project.id))
    }

    @Test
    fun deletedAndMergedShotsStayGoneOnDisk() {
        val repository = VideoProjectRepository(app)
        val project = repository.createProject("删镜")
        val episodeId = project.episodes.single().id
        // Three shots are added to the project's single episode. deleteShot then removes only
        // ids[0], and the rest keep their order.
        repeat(3) { repository.addShot(project.id, episodeId) }
        fun shotIds() = VideoProjectRepository(app).load().projects.single().episodes.single().shots.map { it.id }
        val ids = shotIds()
        repository.deleteShot(project.id, episodeId, ids[0])
        assertEquals(ids.drop(1), shotIds())
        // mergeShots on ids[1] leaves only ids[1] of the two shots that remained. A fresh instance
        // confirms ids[2] is gone from disk.
        repository.mergeShots(project.id, episodeId, ids[1])
        assertEquals(listOf(ids[1]), shotIds())
    }

    @Test
    fun aSnapshotWithoutAProjectKeepsIt() {
        val repository = VideoProjectRepository(app)
        repository.createProject("保留")
        repository.save(repository.load().copy(projects = emptyList()))
        // save merges by id, so a project missing from the snapshot is kept.
        assertEquals(listOf("保留"), repository.load().projects.map { it.title })
    }
}
