package com.calsatec.data

import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatConversation

/**
 * Resolve the model to use for one chat turn.
 *
 * An empty conversation model follows the API default. The conversation's model is kept only
 * when the API lists it (or lists no models at all); otherwise the API default is used.
 */
object CurrentChatModelResolver {
    fun resolve(api: ApiConfig, conversation: ChatConversation?): String {
        val conversationModel = conversation?.modelName.orEmpty().trim()
        if (conversationModel.isBlank()) return api.selectedModel

        // Blank names are dropped, so a blank default with no listed models counts as listing
        // none.
        val knownModels = buildList {
            add(api.selectedModel)
            addAll(api.availableModels)
            addAll(api.modelList)
            addAll(api.modelDetails.map { it.name })
        }.map { it.trim() }.filter { it.isNotBlank() }

        // Matching ignores case, and an empty known list keeps the conversation model.
        return conversationModel.takeIf { known -> knownModels.isEmpty() || knownModels.any { it.equals(known, ignoreCase = true) } }
            ?: api.selectedModel
    }
}
