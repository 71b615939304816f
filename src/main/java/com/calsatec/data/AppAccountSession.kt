package com.calsatec.data

/**
 * The signed-in app account as AppAccountApi parses it from the auth response and
 * PreferencesManager stores it (encrypted). Every property has a default, so it can be built with
 * no arguments.
 */
data class AppAccountSession(
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAt: Long = 0L,
    val user: AppAccountUser = AppAccountUser()
)

data class AppAccountUser(
    val id: String = "",
    val email: String = "",
    val displayName: String = "",
    val credits: Double = 0.0,
    val maskedPhone: String = ""
)
