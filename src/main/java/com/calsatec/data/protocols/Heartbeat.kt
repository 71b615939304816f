/*
 * Logs a waiting message every five seconds until the coroutine is cancelled; the first line comes
 * after five seconds and reports 5, then 10, 15 and so on.
 */
package com.calsatec.data.protocols

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.heartbeat(
    onLog: ((String) -> Unit)?, protocol: OpenAIProtocol
) {
    if (!isActive) return
    delay(5_000)
    var elapsed = 0
    while (true) {
        elapsed++
        onLog?.invoke("[${protocol.ts()}] 等待云端响应（已等待 ${elapsed * 5} 秒）")
        if (!isActive) break
        delay(5_000)
    }
}
