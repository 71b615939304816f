/*
 * Published build metadata that decides whether it updates, or must replace, an installed version.
 */
package com.calsatec.model

data class RemoteRelease(
    val appId: String = "com.calsatec",
    val versionCode: Int = 0,
    val versionName: String = "",
    val changelog: String = "",
    val apkUrl: String = "",
    val sha256: String = "",
    val mandatory: Boolean = false,
    val minimumSupportedVersion: Int = 0,
    val publishedAt: Long = 0L,
) {
    /**
     * Needs a strictly higher version code and an https apkUrl, so a release built from the
     * defaults never qualifies.
     */
    fun isUpdateFor(currentVersionCode: Int): Boolean = versionCode > currentVersionCode && apkUrl.startsWith("https://", ignoreCase = true)

    /**
     * Example: installed 5 and minimum 7 makes the update required even when mandatory is false.
     */
    fun isRequiredFor(currentVersionCode: Int): Boolean = isUpdateFor(currentVersionCode) && (mandatory || currentVersionCode < minimumSupportedVersion)
}
