/*
 * Adds the Bearer key and a close-connection header to every poll request, so each poll opens its
 * own connection instead of reusing one.
 */
package com.calsatec.data.protocols

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp拦截器：在轮询请求的 Authorization header 中注入 ApiKey
 */
internal class PollApiKeyInterceptor(private val apiKey: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $apiKey")
            .header("Connection", "close") // 禁用连接复用，每次轮询独立连接
            .build()
        return chain.proceed(request)
    }
}
