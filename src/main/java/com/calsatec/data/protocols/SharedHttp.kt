package com.calsatec.data.protocols

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** One OkHttp client shared by the protocols; default() derives a client with the given timeouts from it. */
internal object SharedHttp {
    private val base = OkHttpClient()

    fun default(readTimeoutSeconds: Long, connectTimeoutSeconds: Long): OkHttpClient = base.newBuilder()
        .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
        .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
        .build()
}
