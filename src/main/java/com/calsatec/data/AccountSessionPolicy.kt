/*
 * Decides whether the current account session can be used as is, without another token refresh.
 */
package com.calsatec.data

/**
 * The token must be unexpired, and either another refresh already happened, the rejected access
 * token was replaced, or an unforced call still has over five minutes left.
 */
fun canReuseAccountSession(
    initialRefreshToken: String,
    currentRefreshToken: String,
    currentAccessToken: String,
    expiresAt: Long,
    now: Long,
    force: Boolean,
    rejectedAccessToken: String?
): Boolean = expiresAt > now &&
    (
        currentRefreshToken != initialRefreshToken ||
        (rejectedAccessToken != null && currentAccessToken != rejectedAccessToken) ||
        (!force && expiresAt > now + 5 * 60 * 1000L)
    )
