/*
 * Checks the capability manifest bundled as a raw resource and the repository that serves it.
 * CapabilityManifestIntegrity.parse returns a manifest only when the text is valid JSON and passes
 * its sha256 check, and null otherwise. The repository loads the bundled manifest when nothing
 * newer is active, and refuses refresh URLs that do not use HTTPS.
 */
package com.calsatec.data

import com.calsatec.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CapabilityRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bundledManifestLoadsVerifiesAndResolvesModels() {
        // The raw text is read whole, since the integrity check covers the exact content.
        val raw = context.resources.openRawResource(R.raw.video_capabilities).bufferedReader().use { it.readText() }
        assertNotNull("bundled manifest must pass the sha256 check", CapabilityManifestIntegrity.parse(raw))

        val manifest = CapabilityRepository.get(context).load()
        assertEquals(2, manifest.schemaVersion)
        // The bundled manifest has a single provider with at least one video model.
        assertTrue(manifest.providers.single().models.any { it.category == "video" })
        assertEquals("内置能力库", CapabilityRepository.get(context).activeSource())
    }

    @Test
    fun tamperedManifestAndPlainHttpAreRefused() {
        val raw = context.resources.openRawResource(R.raw.video_capabilities).bufferedReader().use { it.readText() }
        // Adding one ratio changes the content without breaking the JSON, so the hash check alone
        // rejects it.
        assertNull(CapabilityManifestIntegrity.parse(raw.replace("\"ratios\":[", "\"ratios\":[\"2:1\",")))
        assertNull(CapabilityManifestIntegrity.parse("not json"))

        // A plain-HTTP URL fails with an HTTPS-only message, without a successful refresh.
        val result = runBlocking { CapabilityRepository.get(context).refresh("http://127.0.0.1:9/manifest.json") }
        assertFalse(result.success)
        assertEquals("能力库仅允许使用 HTTPS 地址", result.message)
    }
}
