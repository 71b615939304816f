/*
 * Lists the supported API protocol kinds, each with a Chinese label for display.
 */
package com.calsatec.data

enum class ApiProtocol {
    OPENAI_STANDARD,
    DOUBAO_ARK,
    STABLE_DIFFUSION,
    CUSTOM;
    
    fun displayName(): String {
        return when (this) {
            OPENAI_STANDARD -> "OpenAI标准"
            DOUBAO_ARK -> "豆包Ark"
            STABLE_DIFFUSION -> "Stable Diffusion"
            CUSTOM -> "自定义"
        }
    }
}
