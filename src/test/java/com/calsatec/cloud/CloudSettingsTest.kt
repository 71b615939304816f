/*
 * Tests the cloud-service settings below their screens. The dialogs' action classes are invoked
 * directly with hand-built Compose state. The data objects (ApiClient, the model and voice
 * discovery, the balance client, the remote model lists and the capability repository) are called
 * against the upstream and backend servers that StubBackendRule starts. Several checks reread the
 * result through a new PreferencesManager, so they assert what was persisted and not only what an
 * action held in memory. Actions that launch coroutines get the runBlocking scope, and the test
 * polls their state until it settles.
 */
package com.calsatec.cloud

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.calsatec.data.ApiClient
import com.calsatec.data.AudioVoiceDiscovery
import com.calsatec.data.RemoteChatModels
import com.calsatec.data.RemoteImageModels
import com.calsatec.data.RemoteVideoModels
import com.calsatec.data.UniversalModelDiscovery
import com.calsatec.model.AudioApiConfig
import com.calsatec.data.ApiService
import com.calsatec.data.CapabilityRepository
import com.calsatec.data.PreferencesManager
import com.calsatec.data.ProviderDoctor
import com.calsatec.data.UpstreamBalanceClient
import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatRequest
import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.testing.StubBackendRule
import com.calsatec.ui.screens.ApiConfigCardDetectAction
import com.calsatec.ui.screens.ApiConfigDialogActivate
import com.calsatec.ui.screens.ConnectionTestLauncher
import com.calsatec.ui.screens.DeleteApiConfigAction
import com.calsatec.ui.screens.SaveApiConfigAction
import com.calsatec.ui.screens.rollbackCapabilityAction
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The cloud-service settings (图片与对话服务, 视频与音频服务, 统一模型能力库) open only when the licence
 * server's purchase config allows them; the licence stand-in refuses, so these tests start behind that
 * gate and drive the dialogs' action classes and the data classes against the upstream stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSettingsTest {
    /**
     * The rule starts the servers and the app before each test; every URL and the app context
     * below come from it.
     */
    @get:Rule
    val stub = StubBackendRule()

    /**
     * Lazy, because stub.app is ready only once the rule has run for the current test.
     */
    private val prefs by lazy { PreferencesManager(stub.app) }
    /**
     * A getter rather than a stored value, so the URL is read from the running servers each time
     * it is used.
     */
    private val base get() = stub.servers.upstreamUrl()

    /**
     * The key defaults to one the upstream accepts; callers pass another key where a test needs
     * it.
     */
    private fun chatConfig(key: String = "sk-test") =
        ApiConfig(id = "c1", name = "替身", baseUrl = base, apiKey = key, type = "chat", selectedModel = "gpt-4o-mini")

    @Test
    fun addEditSelectAndDeleteAnApiConfig() {
        // The custom API-config entry starts hidden, so these tests drive the actions rather than
        // the settings screen.
        assertFalse(prefs.showCustomApiConfig())
        val saved = mutableListOf<ApiConfig>()
        val error = mutableStateOf("")
        // Builds a SaveApiConfigAction from fresh state each time. Only the name, the key and the
        // existing config vary, so each call differs from the last in those three inputs alone.
        val save = { name: String, key: String, existing: ApiConfig? ->
            SaveApiConfigAction(
                { saved += it }, existing, "chat", mutableStateOf(name), mutableStateOf(base), mutableStateOf(key),
                error, mutableStateOf("chat"), mutableStateOf(listOf("gpt-4o-mini", "gpt-image-1")),
                mutableStateOf("gpt-4o-mini"), mutableStateOf(listOf(DiscoveredModelInfo(name = "gpt-4o-mini", type = "chat")))
            ).invoke()
        }
        // An empty key is refused: the error state takes the required-fields message and the save
        // callback is never called.
        save("替身", "", null)
        assertEquals("请填写所有必填项", error.value)
        assertTrue(saved.isEmpty())

        save("替身", "sk-secret-key", null)
        // Saving again with the first result as the existing config renames it in place, so both
        // saved entries carry one id.
        save("替身改名", "sk-secret-key", saved.single())
        assertEquals(saved[0].id, saved[1].id)
        prefs.saveApiConfigs(listOf(saved[1]))
        // Activating the renamed config makes it the current chat API. The two nullable states
        // start as empty strings.
        ApiConfigDialogActivate("chat", prefs, saved[1], mutableStateOf<String?>(""), mutableStateOf<String?>("")).invoke()

        val reread = PreferencesManager(stub.app)
        assertEquals("替身改名", reread.getCurrentChatApi()?.name)
        assertEquals("gpt-4o-mini", reread.getCurrentChatApi()?.selectedModel)
        // Every stored preference value is joined into one string, so the plain key must not
        // appear in any entry.
        val stored = reread.prefs.all.values.joinToString()
        assertFalse("the key is stored encrypted", stored.contains("sk-secret-key"))

        val configs = mutableStateOf(reread.getApiConfigs())
        val current = mutableStateOf<String?>(saved[1].id)
        // Deleting the config that is also current empties the stored list and clears the current
        // chat id; both are checked through new PreferencesManager instances.
        DeleteApiConfigAction(reread, saved[1], configs, mutableStateOf(null), current, mutableStateOf(saved[1])).invoke()
        assertTrue(PreferencesManager(stub.app).getApiConfigs().isEmpty())
        assertEquals(null, PreferencesManager(stub.app).getCurrentChatApiId())
    }

    @Test
    fun testConnectionFetchModelsDetectDiagnoseAndBalance() = runBlocking {
        val testing = mutableStateOf(false)
        val result = mutableStateOf("")
        // The launcher runs in this runBlocking scope. The loop below suspends in delay rather
        // than blocking the thread, so the launched work can run between polls.
        ConnectionTestLauncher(this, chatConfig(), testing, result).invoke()
        // Polls every 20 ms until the testing flag is false and a result string is set.
        while (testing.value || result.value.isEmpty()) kotlinx.coroutines.delay(20)
        assertEquals("✅ 连接成功", result.value)

        // Asking for the image category returns only gpt-image-1 as a model; the embedding model,
        // which fits no category by name, comes back in unclassifiedModels.
        val images = ApiClient.fetchAllModels(base, "sk-test", "image")
        assertEquals(listOf("gpt-image-1"), images.models)
        assertEquals(listOf("text-embedding-3-small"), images.unclassifiedModels)

        val imageConfig = chatConfig("sk-probe").copy(type = "image", selectedModel = "gpt-image-1")
        val done = mutableStateOf(false)
        val ratios = mutableStateOf(emptyList<String>())
        // Capability detection for an image model fills the ratios state and also stores the
        // result in preferences, keyed by base URL and model.
        ApiConfigCardDetectAction(this, mutableStateOf(true), imageConfig, prefs, mutableStateOf(false), done,
            mutableFloatStateOf(0f), mutableStateOf(""), ratios, mutableStateOf(emptyList()), mutableStateOf("")).invoke()
        while (!done.value) kotlinx.coroutines.delay(20)
        assertEquals(listOf("1:1", "16:9", "9:16"), ratios.value)
        // The first element of the stored pair holds the detected ratios.
        assertEquals(ratios.value, prefs.getDetectedCapabilities(base, "gpt-image-1")?.first)

        // With an empty key and a video model, the upstream URL is diagnosed as the generic
        // provider.
        val diagnosis = ProviderDoctor.diagnose(stub.app, base, "", "sora-2")
        assertEquals("generic", diagnosis.providerId)

        // The balance falls from $10 to $9.99 across one chat call, which shows the upstream
        // charges each completion.
        assertEquals("$10", UpstreamBalanceClient.query(base, "sk-test").display)
        val reply = ApiClient.getChatService(chatConfig()).chat(
            ChatRequest(model = "gpt-4o-mini", messages = listOf(com.calsatec.model.ChatMessage(role = "user", content = "你好")))
        )
        assertEquals("收到：你好", reply.body()?.choices?.first()?.message?.content)
        assertEquals("$9.99", UpstreamBalanceClient.query(base, "sk-test").display)
    }

    @Test
    fun audioApiConfigListsModelsAndRefreshesVoicePresets() = runBlocking {
        // Audio discovery on the same upstream lists tts-1 as its only model.
        val audio = UniversalModelDiscovery.fetchAll(base, "sk-test", "audio")
        assertEquals(listOf("tts-1"), audio.models)
        // Voices are fetched for one model; three voice ids come back in order.
        val voices = AudioVoiceDiscovery.fetch(stub.app, base, "sk-test", "tts-1")
        assertEquals(listOf("alloy", "nova", "onyx"), voices.voices.map { it.voiceId })
        prefs.saveAudioApiConfigs(
            listOf(AudioApiConfig(id = "a1", name = "语音", baseUrl = base, apiKey = "sk-test", selectedModel = "tts-1",
                availableModels = audio.models, voicePresetModel = "tts-1", voicePresets = voices.voices))
        )
        // Index 1 is the second voice, nova; its preset name joins the model and the voice id with
        // a space.
        assertEquals("tts-1 nova", PreferencesManager(stub.app).getCurrentAudioApi()?.voicePresets?.get(1)?.name)
        // Asking for voices with a chat model fails instead of returning an empty list.
        assertFalse(AudioVoiceDiscovery.fetch(stub.app, base, "sk-test", "gpt-4o-mini").success)
    }

    @Test
    fun serverManagedModelListsReplaceTheirConfigs() = runBlocking {
        // The user's own chat config c1 is saved first, to show it survives the refreshes.
        prefs.saveApiConfigs(listOf(chatConfig()))
        // In syncAfterAuth's order: the image refresh drops every server-managed config, chat ones too.
        assertTrue(RemoteImageModels.refresh(prefs).isSuccess)
        assertTrue(RemoteChatModels.refresh(prefs).isSuccess)
        RemoteVideoModels.refresh(prefs)
        val chat = prefs.getChatApiConfigs().associateBy { it.id }
        // After the refreshes the chat list holds c1 plus the two server-managed chat configs.
        assertEquals(setOf("c1", "stub-chat", "stub-chat-lite"), chat.keys)
        // Server-managed configs point at the backend, not at the upstream that c1 uses.
        assertEquals(stub.servers.backendUrl(), chat.getValue("stub-chat").baseUrl)
        assertTrue(chat.getValue("stub-chat").builtInSupportsVision)
        assertEquals(2, chat.getValue("stub-chat").builtInContextTiers.size)
        // The image refresh also selects the server's image config as the current one.
        assertEquals("stub-image", prefs.getCurrentImageApiId())
        // The video refresh leaves exactly one motion config, the server's.
        assertEquals(listOf("stub-video"), prefs.getMotionApiConfigs().map { it.id })
    }

    @Test
    fun aRejectedKeyStopsDiscoveryAndFailsTheConnectionTest() = runBlocking {
        val discovery = ApiClient.fetchAllModels(base, "wrong")
        assertFalse(discovery.success)
        // Discovery with a rejected key fails, and its error text starts with the HTTP status.
        assertTrue(discovery.error, discovery.error.startsWith("HTTP 401"))
        // testConnection reports the failure as a returned string prefixed with FAIL, not as an
        // exception.
        assertTrue(ApiClient.testConnection(base, "wrong", "gpt-4o-mini").startsWith("FAIL: HTTP 401"))
        // A rejected key yields a diagnostic message for the balance instead of a display value.
        assertEquals("云端服务未开放余额查询权限", UpstreamBalanceClient.query(base, "wrong").diagnostic)
    }

    @Test
    fun authHeaderFollowsTheProviderHost() {
        // Builds the client for a given provider host but always sends to the upstream's models
        // path. The host decides only which auth headers are added, and the upstream records them.
        // close() releases the response.
        fun headersFor(host: String): Map<String, List<String>> {
            ApiClient.buildProtocolAwareClient("sk-k", host).newCall(Request.Builder().url("$base/models").build())
                .execute().close()
            return stub.servers.upstream().lastHeaders()
        }
        // Three provider hosts each put the key in their own header. Any other host, checked last
        // with the upstream itself, gets a Bearer authorization header.
        assertEquals(listOf("sk-k"), headersFor("https://generativelanguage.googleapis.com/v1beta")["x-goog-api-key"])
        val anthropic = headersFor("https://api.anthropic.com/v1")
        assertEquals(listOf("sk-k"), anthropic["x-api-key"])
        assertEquals(listOf("2023-06-01"), anthropic["anthropic-version"])
        assertEquals(listOf("sk-k"), headersFor("https://x.openai.azure.com")["api-key"])
        assertEquals(listOf("Bearer sk-k"), headersFor(base)["authorization"])
    }

    @Test
    fun modelsAreClassifiedByManualCategoryThenByName() = runBlocking {
        // The manual map names the embedding model in different letter case and still overrides
        // name-based classification, so its keys are matched without regard to case.
        val all = ApiClient.fetchAllModels(base, "sk-test", null, mapOf("TEXT-embedding-3-small" to "chat"))
        val types = all.modelDetails.associate { it.name to it.type }
        assertEquals("chat", types["gpt-4o-mini"])
        assertEquals("image", types["gpt-image-1"])
        assertEquals("video", types["sora-2"])
        assertEquals("audio", types["tts-1"])
        assertEquals("chat", types["text-embedding-3-small"])
        // With the override, no model is left unclassified.
        assertEquals(0, all.unclassifiedCount)
        // Chat counts 2: gpt-4o-mini by name plus the embedding model by the manual map.
        assertEquals(2, all.categoryCounts["chat"])
    }

    @Test
    fun capabilityLibraryRefreshesRefusesATamperedManifestAndRollsBack() {
        val repository = CapabilityRepository.get(stub.app)
        val service = stub.servers.capabilities()
        // The version active before the test is the base for all numbers below; with start = 5,
        // the refreshes go to v6 and v7.
        val start = repository.load().version
        val online = runBlocking {
            // The providers array is rebuilt from its JSON text before it is set as v+1.
            service.setManifest(start + 1, JsonParser.parseString(service.manifest()["providers"].toString()).asJsonArray)
            // The second refresh argument is passed as true in every call here. The message is
            // given to assertTrue, so a failure shows it.
            repository.refresh(stub.servers.capabilityUrl(), true).also { assertTrue(it.message, it.success) }
            service.setManifest(start + 2, service.manifest().getAsJsonArray("providers"))
            repository.refresh(stub.servers.capabilityUrl(), true)
        }
        assertEquals("能力库已更新到 v${start + 2}", online.message)

        // Once tampering is on, the v+3 manifest must fail the integrity check.
        service.setTampered(true)
        service.setManifest(start + 3, service.manifest().getAsJsonArray("providers"))
        val refused = runBlocking { repository.refresh(stub.servers.capabilityUrl(), true) }
        assertEquals("能力库格式或完整性校验失败，已保留当前版本", refused.message)
        // The refused refresh keeps v+2 active.
        assertEquals(start + 2, repository.activeVersion())

        val version = mutableIntStateOf(start + 2)
        val source = mutableStateOf("")
        val message = mutableStateOf("")
        // Rollback moves from v+2 to v+1 and updates all three states. The source reads as the
        // online library because v+1 came from a refresh.
        rollbackCapabilityAction(repository, version, source, message).invoke()
        assertEquals(start + 1, version.intValue)
        assertEquals("已回退到能力库 v${start + 1}", message.value)
        assertEquals("在线能力库", source.value)
    }
}
