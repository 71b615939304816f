/*
 * Plain JUnit tests with no Android runner. Each one feeds fixed capability records, or scripted
 * attempt results, into the vision helpers and compares what they return.
 */
package com.calsatec.image

import com.calsatec.data.ChatProtocolFamily
import com.calsatec.data.VisionModelEligibility
import com.calsatec.data.VisionProtocolAttempt
import com.calsatec.data.VisionProtocolFallback
import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ModelCapability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules image-to-prompt rests on for a custom config: which models may see images, and the order protocols are tried in. */
class VisionRulesTest {
    @Test
    fun onlyADeclaredCapabilityWithoutImageInputRejectsAModel() {
        val textOnly = ModelCapability(id = "m", category = "chat", inputModes = listOf("text"), source = "builtin")
        // Only a capability whose source is "builtin" and whose inputModes lack an image mode
        // yields the rejection message. An inferred source, an image_url mode or no capability at
        // all gives null, so the model is allowed.
        assertEquals("模型 m 未声明支持图片输入，请更换视觉模型", VisionModelEligibility.rejectionReason("m", textOnly))
        assertNull(VisionModelEligibility.rejectionReason("m", textOnly.copy(source = "inferred")))
        assertNull(VisionModelEligibility.rejectionReason("m", textOnly.copy(inputModes = listOf("text", "image_url"))))
        assertNull(VisionModelEligibility.rejectionReason("m", null))
    }

    @Test
    fun providerProtocolsAreTriedInOrderWithADeclaredFamilyFirst() {
        val provider = CapabilityProvider(protocols = listOf("openai_chat", "anthropic_messages", "gemini"))
        val declared = ModelCapability(id = "m", category = "chat", protocolFamily = "anthropic", source = "builtin")
        // A builtin capability that declares the anthropic family moves ANTHROPIC_MESSAGES to the
        // front. The provider's other protocols follow in their listed order.
        assertEquals(
            listOf(ChatProtocolFamily.ANTHROPIC_MESSAGES, ChatProtocolFamily.OPENAI_CHAT, ChatProtocolFamily.GEMINI_CONTENT),
            VisionProtocolFallback.candidateFamilies("chat", declared, provider, "m")
        )
        // When the same family is only inferred, the provider's own protocol order is kept
        // unchanged.
        assertEquals(
            listOf(ChatProtocolFamily.OPENAI_CHAT, ChatProtocolFamily.ANTHROPIC_MESSAGES, ChatProtocolFamily.GEMINI_CONTENT),
            VisionProtocolFallback.candidateFamilies("chat", declared.copy(source = "inferred"), provider, "m")
        )
    }

    @Test
    fun fallbackMovesOnAfter404OrANoImageReplyAndStopsAtOtherErrors() {
        val families = listOf(ChatProtocolFamily.OPENAI_CHAT, ChatProtocolFamily.OPENAI_RESPONSES, ChatProtocolFamily.GEMINI_CONTENT)
        val tried = mutableListOf<ChatProtocolFamily>()
        // The lambda records each family it is handed, so tried shows how far the fallback went
        // before it stopped.
        val result = VisionProtocolFallback.execute(families) { family ->
            tried += family
            when (family) {
                ChatProtocolFamily.OPENAI_CHAT -> VisionProtocolAttempt(404, failureMessage = "not found")
                ChatProtocolFamily.OPENAI_RESPONSES -> VisionProtocolAttempt(200, content = "I cannot see the image.")
                else -> VisionProtocolAttempt(200, content = "一只猫")
            }
        }
        // The 404 and the 200 reply saying it cannot see the image are both passed over. The third
        // family's answer wins and comes back as true paired with its content.
        assertEquals(true to "一只猫", result)
        assertEquals(families, tried)

        tried.clear()
        val stopped = VisionProtocolFallback.execute(families) { family ->
            tried += family
            VisionProtocolAttempt(401, failureMessage = "denied")
        }
        // A 401 stops the fallback at the first family. It returns false paired with that
        // attempt's failure message.
        assertEquals(false to "denied", stopped)
        assertEquals(listOf(ChatProtocolFamily.OPENAI_CHAT), tried)
    }
}
