/*
 * Keeps one coroutine job per request id, plus whether the app is in the foreground and which
 * conversation is on screen; a conversation counts as visible only when both agree.
 */
package com.calsatec.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ChatRequestRuntime {
    /**
     * SupervisorJob keeps one failed request from cancelling the others; Main.immediate runs work
     * at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val activeJobs = ConcurrentHashMap<String, Job>()

    @Volatile
    var appInForeground = false
        private set

    @Volatile
    private var visibleConversationId: String = ""

    @Volatile
    private var foregroundSessionStartedAt = 0L

    fun launch(requestId: String, block: suspend () -> Unit): Job {
        // Lazy start stores the job in activeJobs before its block runs; otherwise an immediate
        // dispatch could finish first and leave a stale entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                activeJobs.remove(requestId)
            }
        }
        activeJobs[requestId] = job
        job.start()
        return job
    }

    fun isRunning(requestId: String): Boolean = activeJobs[requestId]?.isActive == true

    fun cancel(requestId: String) {
        activeJobs.remove(requestId)?.cancel()
    }

    fun clearVisibleConversation(conversationId: String) {
        if (visibleConversationId == conversationId) {
            visibleConversationId = ""
        }
    }

    fun isConversationVisible(conversationId: String): Boolean =
        appInForeground && visibleConversationId == conversationId

    fun onAppForegroundChanged(inForeground: Boolean) {
        appInForeground = inForeground
    }

    fun setVisibleConversation(conversationId: String) {
        visibleConversationId = conversationId
    }

    /**
     * Clamps backward clock jumps to 0, e.g. start 1000, now 900 gives 0; a start of 0 means none.
     */
    fun elapsedMillis(startedAtWallMillis: Long, nowWallMillis: Long = System.currentTimeMillis()): Long =
        if (startedAtWallMillis > 0L) {
            (nowWallMillis - startedAtWallMillis).coerceAtLeast(0L)
        } else {
            0L
        }
}
