/*
 * Turns failures from image reverse tasks into short Chinese messages for the user. HTTP failures
 * go through fromHttp, which pulls a readable reason out of the JSON body, and thrown errors go
 * through fromException. Both end in userMessage, which swaps known billing, auth, rate-limit and
 * network cues for fixed text and otherwise returns the message trimmed. normalizePersistedTask
 * applies the same mapping to tasks read back from storage. The marker list is shared by
 * userMessage and isTransientNetworkError.
 */
package com.calsatec.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException

object ImageReverseFailure {
    /**
     * Lowercase substrings matched against lowercased messages; broad entries such as timeout also
     * catch any message that merely mentions a timeout.
     */
    private val TRANSIENT_NETWORK_MARKERS = listOf(
        "software caused connection abort",
        "connection abort",
        "connection reset",
        "broken pipe",
        "socket closed",
        "unexpected end of stream",
        "failed to connect",
        "connect timed out",
        "read timed out",
        "write timed out",
        "timeout",
        "timed out"
    )

    fun normalizePersistedTask(task: ImageReverseTask): ImageReverseTask {
        // A completed task whose stored result VisionProtocolFallback flags as an
        // image-unavailable reply becomes a failure, with the result cleared and a retry hint as
        // the error.
        if (task.status == ImageReverseTaskStatus.COMPLETED && VisionProtocolFallback.isImageUnavailableReply(task.result)) {
            return task.copy(
                status = ImageReverseTaskStatus.FAILED,
                result = "",
                errorMessage = "模型未识别到已上传图片，请重新反推；新版本会自动尝试兼容协议"
            )
        }
        // Other tasks keep their status and result; only the stored error text is re-mapped, so
        // stored raw messages get the same wording as fresh ones.
        return task.copy(errorMessage = userMessage(task.errorMessage))
    }

    fun fromHttp(status: Int, body: String): String {
        // The reason is taken from error.message, then error.detail, then error.type, or from a
        // string error, or else from top-level message then detail; a body that is not a JSON
        // object throws inside runCatching and yields an empty reason.
        val errorMessage = runCatching {
            val root = JsonParser.parseString(body).asJsonObject
            val error = root.get("error")
            when {
                error != null && error.isJsonObject -> {
                    val errorObject = error.asJsonObject
                    primitiveString(errorObject, "message")
                        .ifBlank { primitiveString(errorObject, "detail") }
                        .ifBlank { primitiveString(errorObject, "type") }
                }
                error != null && error.isJsonPrimitive -> error.asString
                else -> primitiveString(root, "message").ifBlank { primitiveString(root, "detail") }
            }
        }.getOrDefault("")
            .trim()
        val cleanBody = body.trim().take(180)
        // Example: status 429 with body {"error":{"detail":"quota"}} gives "HTTP 429: quota",
        // which userMessage maps to the rate-limit text; an empty body falls back to the generic
        // failure text.
        val readable = when {
            errorMessage.isNotBlank() -> errorMessage.take(180)
            cleanBody.isNotBlank() -> cleanBody
            else -> "云端服务请求失败"
        }
        return userMessage("HTTP $status: $readable")
    }

    /**
     * Checks run in order, so a message containing both http 402 and timeout yields the funds
     * code, not the network text; the fallback keeps the original casing.
     */
    fun userMessage(message: String): String {
        val lowerMessage = message.lowercase()
        return when {
            lowerMessage.contains("http 402") ||
                lowerMessage.contains("insufficient_funds") ||
                lowerMessage.contains("insufficient funds") ||
                lowerMessage.contains("balance insufficient") ||
                lowerMessage.contains("余额不足") -> "失败代码YE-请联系开发团队处理恢复。"
            lowerMessage.contains("http 401") -> "云端服务认证失败，请稍后重试或切换模型"
            lowerMessage.contains("http 403") -> "当前云端服务或模型无访问权限，请检查账号权限"
            lowerMessage.contains("http 429") -> "请求过于频繁或额度已用尽，请稍后重试或切换模型"
            TRANSIENT_NETWORK_MARKERS.any { lowerMessage.contains(it) } -> "网络连接在反推过程中被中断，请检查网络或稍后重试"
            else -> message.trim()
        }
    }

    fun fromException(error: Throwable): String {
        return when {
            // A network error anywhere in the cause chain wins over the message; a null message
            // falls back to a generic failure text before mapping.
            isTransientNetworkError(error) -> "网络连接在反推过程中被中断，请检查网络或稍后重试"
            else -> userMessage(error.message ?: "图片反推失败")
        }
    }

    fun isTransientNetworkError(error: Throwable): Boolean {
        // Walks the error and each cause until null; any IOException in the chain, or any message
        // containing a marker, counts as transient.
        return generateSequence(error) { current -> current.cause }
            .any { throwable ->
                throwable is SocketTimeoutException ||
                    throwable is SocketException ||
                    throwable is IOException ||
                    (throwable.message.orEmpty().lowercase().let { message ->
                        TRANSIENT_NETWORK_MARKERS.any { marker -> message.contains(marker) }
                    })
            }
    }

    private fun primitiveString(obj: JsonObject, name: String): String {
        // Returns an empty string when the field is missing, null, an object or an array, so
        // callers can chain ifBlank.
        return obj.get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    }
}
