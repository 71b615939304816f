package com.calsatec.audio

import com.calsatec.data.AudioGenerationProtocol
import com.calsatec.data.PreferencesManager
import com.calsatec.model.AudioApiConfig
import com.calsatec.testing.StubBackendRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Speech from a custom audio config, through AudioGenerationProtocol against the upstream stand-in. */
@RunWith(RobolectricTestRunner::class)
class AudioProtocolTest {
    @get:Rule
    val stub = StubBackendRule()

    private val base get() = stub.servers.upstreamUrl()

    private fun config(model: String = "tts-1", key: String = "sk-test") =
        AudioApiConfig(id = "a1", name = "替身", baseUrl = base, apiKey = key, selectedModel = model)

    private fun speak(config: AudioApiConfig, text: String = "你好，世界") =
        runBlocking { AudioGenerationProtocol.generateSpeech(stub.app, config, text, "nova") }

    @Test
    fun speechIsSavedAsAFileAndItsEndpointIsRememberedFirst() {
        val short = speak(config())
        val long = speak(config(), "这是一段明显更长的文字，用来生成更长的语音")
        assertTrue(short.error, short.success && long.success)
        assertEquals("$base/audio/speech", short.endpoint)
        val bytes = File(short.localPath).readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        assertTrue(File(long.localPath).length() > bytes.size)
        val stats = PreferencesManager(stub.app).getModelRuntimeStats("audio", base, "tts-1")
        assertEquals(listOf("$base/audio/speech"), stats.verifiedEndpoints)
    }

    @Test
    fun failuresEndTheCallOrMoveOnByStatus() {
        // 404 means "not here": every candidate endpoint is tried, the last error is reported.
        val notSpeech = speak(config(model = "gpt-4o-mini"))
        assertFalse(notSpeech.success)
        assertTrue(notSpeech.error, notSpeech.error.startsWith("HTTP 404"))
        assertFalse(notSpeech.endpoint.endsWith("/audio/speech"))
        // Any other HTTP failure ends the call at the endpoint that gave it: the first candidate here.
        val badKey = speak(config(key = "bad"))
        assertTrue(badKey.error, badKey.error.startsWith("HTTP 401") && badKey.endpoint == "$base/media/generate")
        // Nothing is sent without a model or a text.
        assertEquals("当前云端音频服务未选择模型", speak(config(model = "")).error)
        assertEquals("当前分镜没有对白或旁白", speak(config(), " ").error)
        assertFalse(PreferencesManager(stub.app).getModelRuntimeStats("audio", base, "gpt-4o-mini").verifiedEndpoints.any())
    }
}
