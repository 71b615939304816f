/*
 * Holds a nonce and its expiry, defaulting to empty and zero.
 */
package com.calsatec.data

internal data class ChallengeResponse(val nonce: String = "", val expiresAt: Long = 0L)
