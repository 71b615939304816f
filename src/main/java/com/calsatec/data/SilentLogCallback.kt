package com.calsatec.data

/** 忽略所有日志消息的空回调。 */
internal val SilentLogCallback: (String) -> Unit = { _ -> }
