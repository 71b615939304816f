/*
 * Runs AccountDataSyncWorker directly against the backend and checks its Result and the
 * conversations it stores. The input names the history kind and a user id. The worker syncs only
 * when that id still matches the signed-in account, and otherwise fails with a message instead of
 * writing another account's history.
 */
package com.calsatec.data

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import com.calsatec.stubs.ChatArea
import com.calsatec.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.calsatec.testing.workerParametersOf

@RunWith(RobolectricTestRunner::class)
class AccountDataSyncWorkerTest {
    @get:Rule
    val stub = StubBackendRule()

    /** Runs the worker as WorkManager would once its network constraint holds (never under Robolectric). */
    private fun run(input: Data): ListenableWorker.Result = runBlocking {
        // workerParametersOf wraps the input data; doWork suspends, so runBlocking waits for the
        // Result.
        AccountDataSyncWorker(
            stub.app,
            workerParametersOf(input),
        ).doWork()
    }

    @Test
    fun historySyncBringsTheAccountsConversationsAndRunsForThatAccountOnly() {
        val prefs = PreferencesManager(stub.app)
        // The account and its conversation exist only on the backend, so any local copy must come
        // from the sync.
        stub.backend.createAccount("sync@example.com", "password123", "同步")
        val session = runBlocking { AppAccountApi.login(prefs, "sync@example.com", "password123").getOrThrow() }
        stub.backend.area(ChatArea::class.java).addConversation(session.user.id, "网站上的对话", "你好")

        // The success output carries a message with the number of synced conversations, here 1.
        val done = run(workDataOf("history_sync_kind" to "chat", "history_sync_user_id" to session.user.id))
        assertEquals(ListenableWorker.Result.success(workDataOf("history_sync_message" to "同步完成：1 个会话")), done)
        assertEquals(listOf("网站上的对话"), prefs.getChatConversations().map { it.name })

        // A user id that differs from the signed-in one makes the worker fail, with an
        // account-switched message.
        val other = run(workDataOf("history_sync_kind" to "chat", "history_sync_user_id" to "someone-else"))
        assertEquals(ListenableWorker.Result.failure(workDataOf("history_sync_message" to "账号已切换，请重新同步")), other)
    }
}
