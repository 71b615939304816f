package com.calsatec.testing

import android.app.Application
import com.calsatec.data.CapabilityRepository
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteContentRepository
import com.calsatec.data.RemoteReleaseRepository
import com.calsatec.stubs.StubServers
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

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

    override fun after() {
        servers.stop()
    }
}
