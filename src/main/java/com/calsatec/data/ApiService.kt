/*
 * Retrofit interface for chat completions and image generation. Each call posts a JSON request
 * body.
 */
package com.calsatec.data

import com.calsatec.model.ChatRequest
import com.calsatec.model.ChatResponse
import com.calsatec.model.ImageGenRequest
import com.calsatec.model.ImageGenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    /**
     * With no leading slash, Retrofit resolves the path under the base URL's own path, so
     * ".../v1/" gives ".../v1/chat/completions".
     */
    @POST("chat/completions")
    suspend fun chat(@Body request: ChatRequest): Response<ChatResponse>

    @POST("images/generations")
    suspend fun generateImage(@Body request: ImageGenRequest): Response<ImageGenResponse>
}
