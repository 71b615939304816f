package com.calsatec.testing

import android.app.Application
import com.calsatec.data.CapabilityRepository
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteContentRepository
import com.calsatec.data.RemoteReleaseRepository
import com.calsatec.stubs.StubServers
import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the backend stand-in for one test, points the app's remote-content-URL preference at it,
 * and installs the in-memory AndroidKeyStore that the stored session needs.
 */
class StubBackendRule : ExternalResource() {
    lateinit var servers: StubServers
    val backend get() = servers.backend()
    val app: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        FakeAndroidKeyStore.install()
        resetUiDispatcher()
        // Robolectric gives each test a new Application; the app's process-wide repositories would
        // keep the previous test's one.
        listOf(CapabilityRepository::class.java, RemoteContentRepository::class.java, RemoteReleaseRepository::class.java)
            .forEach { type -> type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        // The manifest's WorkManager initializer does not run under Robolectric; a fresh instance
        // per test stands in for it (the workers sign-in enqueues need it).
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        servers = StubServers.start(0, 0)
        PreferencesManager(app).saveRemoteContentUrl(servers.backendUrl())
    }

    /**
     * Compose's process-wide AndroidUiDispatcher.Main keeps the first test's Choreographer, and a
     * dispatch it posted as a test ended (a late state write from a background thread) is dropped
     * by Robolectric's looper reset, after which it never posts again and later screens may never idle.
     * Points it at this test's Choreographer and runs what it holds.
     */
    private fun resetUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        ReflectionHelpers.setField(AndroidUiDispatcher.Main[MonotonicFrameClock], "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        ReflectionHelpers.callInstanceMethod<Unit>(dispatcher, "performTrampolineDispatch")
    }

    override fun after() {
        servers.stop()
    }
}
