package com.calsatec.data

class UnifiedAppApi {
    /**
     * Only assets, taskStatus and taskErrorMessage have defaults, so a plain message can be built
     * from the first five fields; equality compares every field, including assets.
     */
    data class RemoteChatMessage(
        val id: String,
        val role: String,
        val content: String,
        val taskId: String,
        val createdAtMillis: Long,
        val assets: List<RemoteAsset> = emptyList(),
        val taskStatus: String = "",
        val taskErrorMessage: String = ""
    )

    /**
     * Only cardNumber has a default (0); every other field must be given.
     */
    data class RemoteChatToolCall(
        val id: String,
        val parentTaskId: String,
        val name: String,
        val status: String,
        val prompt: String,
        val modelDisplayName: String,
        val quotedCredits: Double,
        val childTaskId: String,
        val childTaskStatus: String,
        val errorMessage: String,
        val aspectRatio: String,
        val resolution: String,
        val quality: String,
        val durationSeconds: Int,
        val cardNumber: Int = 0
    )

    /**
     * Messages and tool calls are separate lists.
     */
    data class RemoteConversation(
        val id: String,
        val title: String,
        val modelId: String,
        val systemPrompt: String,
        val createdAtMillis: Long,
        val updatedAtMillis: Long,
        val messages: List<RemoteChatMessage>,
        val toolCalls: List<RemoteChatToolCall>
    )

}
