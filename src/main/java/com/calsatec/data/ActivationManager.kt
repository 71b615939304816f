/*
 * Answers whether a device is activated by asking LicenseApi with the given preferences and device
 * id.
 */
package com.calsatec.data

object ActivationManager {
    fun isDeviceActivated(prefs: PreferencesManager, deviceId: String): Boolean =
        LicenseApi.isDeviceActivated(prefs, deviceId)

    fun getUsedCodes(prefs: PreferencesManager): Set<String> = emptySet()

    fun markCodeAsUsed(prefs: PreferencesManager, code: String, deviceId: String) = Unit

    fun validateCode(code: String, deviceId: String, usedCodes: Set<String>): Boolean = false
}
