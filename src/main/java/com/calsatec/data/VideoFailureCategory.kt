/*
 * Holds shared string constants naming video failure categories, so callers compare against one
 * spelling instead of repeating literals.
 */
package com.calsatec.data

internal object VideoFailureCategory {
    const val AUTH = "auth"
    const val QUOTA = "quota"
    const val CAPACITY = "capacity"
    const val RATE_LIMIT = "rate_limit"
    const val MODEL = "model"
    const val VALIDATION = "validation"
    const val CONTENT_POLICY = "content_policy"
    const val ENDPOINT = "endpoint"
    const val RESPONSE = "response"
    const val UPSTREAM = "upstream"
}
