package com.calsatec.data

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.google.gson.Gson
import com.calsatec.model.VideoWorkspace
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import kotlin.io.use
import kotlin.jdk7.use

class VideoProjectRepository(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()
    // The workspace JSON and its .lastgood backup live under the account's
    // own storage directory.
    private val accountRoot = AccountStorage.directory(appContext, "video")
    private val atomicFile = AtomicFile(File(accountRoot, "video_workspace.json"))
    private val lastGoodFile = File(accountRoot, "video_workspace.json.lastgood")
    private val workspaceLockFile = File(accountRoot, WORKSPACE_LOCK_FILE)

    init {
        // One-time adoption of the pre-AccountStorage workspace; copy
        // failures are ignored.
        claimLegacyWorkspace()
    }

    private fun claimLegacyWorkspace() {
        // An existing account workspace always wins over the legacy file.
        if (atomicFile.baseFile.exists()) return
        val legacyWorkspace = File(appContext.filesDir, "video_workspace.json")
        if (!legacyWorkspace.isFile) return
        val prefs = appContext.getSharedPreferences("calsatec_prefs", Context.MODE_PRIVATE)
        val currentAccountKey = AccountStorage.accountKey(appContext)
        val legacyOwner = prefs.getString("legacy_video_workspace_owner", null)
        // A known different account must never inherit this global file.
        if (legacyOwner != null && legacyOwner != currentAccountKey) return
        accountRoot.mkdirs()
        runCatching { legacyWorkspace.copyTo(atomicFile.baseFile) }
        val legacyBackup = File(appContext.filesDir, "video_workspace.json.lastgood").takeIf { it.isFile }
        if (legacyBackup != null) runCatching { legacyBackup.copyTo(lastGoodFile) }
        // Recorded even if copying failed, so a different account never adopts the legacy file
        // later.
        prefs.edit()
            .putString("legacy_video_workspace_owner", currentAccountKey)
            .apply()
    }

    @Synchronized
    fun load(): VideoWorkspace = synchronized(PROCESS_WORKSPACE_LOCK) {
        withWorkspaceFileLock {
            val primary = readWorkspaceFile(atomicFile.baseFile)
            val backup = readWorkspaceFile(lastGoodFile)
            val source = primary ?: backup

            if (source == null) {
                if (atomicFile.baseFile.exists() || lastGoodFile.exists()) {
                    Log.e(ASSET_TRACE_TAG, "video workspace could not be parsed; preserving files and rebuilding from local results")
                }
                // Returns without writing, so unparseable files stay on disk untouched.
                return recoverLocalVideoResultsSafe(VideoWorkspace())
            }

            // Recover local results, then normalize; the result is written back
            // when anything changed or the primary file could not be read.
            val workspace = normalizeWorkspace(recoverLocalVideoResultsSafe(source))
            // When the primary is unreadable but the backup parsed, this rewrites the primary from
            // the backup.
            if (source != workspace || primary == null) {
                writeWorkspaceLocked(workspace)
            }
            workspace
        }
    }

    private fun readWorkspaceFile(file: File): VideoWorkspace? = runCatching {
        // Missing or zero-length files count as unreadable.
        if (!file.isFile || file.length() <= 0L) return@runCatching null
        // Gson can yield null, or null lists despite Kotlin types, so those are rejected and the
        // backup is tried.
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            gson.fromJson(reader, VideoWorkspace::class.java)
        }?.takeIf { it.projects != null && it.batches != null }
    }.onFailure {
        Log.e(ASSET_TRACE_TAG, "failed to read ${file.name}", it)
    }.getOrNull()

    @Throws(IOException::class)
    private inline fun <T> withWorkspaceFileLock(block: () -> T): T {
        workspaceLockFile.parentFile?.mkdirs()
        RandomAccessFile(workspaceLockFile, "rw").use { raf ->
            raf.channel.lock().use { return block() }
        }
    }

    private companion object {
        @Deprecated("Legacy constant.")
        const val ASSET_TRACE_TAG = "HuiyuAssetTrace"
        @Deprecated("Legacy constant.")
        const val RECOVERED_VIDEO_PREFIX = "recovered_video_"
        @Deprecated("Legacy constant.")
        const val RECOVERY_MIN_FILE_AGE_MS = 30000L
        @Deprecated("Legacy constant.")
        const val RECOVERY_MIN_FILE_BYTES = 65536L
        @Deprecated("Legacy constant.")
        const val WORKSPACE_LOCK_FILE = "video_workspace.lock"

        // Serializes workspace file access within this process.
        val PROCESS_WORKSPACE_LOCK = Any()
    }
}
