/*
 * Rewrites every outgoing request so it carries the key as a Bearer token and asks the server to
 * close the connection afterwards.
 */
package com.calsatec.data.protocols

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp拦截器：在每次请求的 Authorization header 中注入 ApiKey
 *
 * `Bearer ***` — standard OpenAI-compatible auth.
 */
internal class ApiKeyInterceptor(private val apiKey: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Authorization or Connection value the request already had rather
        // than adding a second one.
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $apiKey")
            .header("Connection", "close") // 禁用连接复用
            .build()
        return chain.proceed(request)
    }
}
