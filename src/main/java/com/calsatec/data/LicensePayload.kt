/*
 * Holds one license record tied to an app, license and device, with plan length in months and days
 * plus several Long timestamps.
 */
package com.calsatec.data

/**
 * Every field has a default, so an instance built with no arguments has empty strings and zero
 * times.
 */
data class LicensePayload(
    val schemaVersion: Int = 1,
    val appId: String = "",
    val licenseId: String = "",
    val deviceId: String = "",
    val status: String = "",
    val planMonths: Int = 0,
    val planDays: Int = 0,
    val licenseExpiresAt: Long = 0L,
    val activatedAt: Long = 0L,
    val issuedAt: Long = 0L,
    val refreshAfter: Long = 0L,
    val offlineUntil: Long = 0L
)
