/*
 * Checks that a device cannot be activated. Activation and the purchase config both fail against
 * the licence server, and a receipt written straight into preferences does not count. A receipt is
 * two URL-safe base64 parts, payload and signature, joined by a dot. isDeviceActivated and
 * isActivated depend on the signature and the device id, not on the stored flag alone.
 */
package com.calsatec.data

import android.util.Base64
import com.calsatec.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseCheckTest {
    @get:Rule
    val stub = StubBackendRule()

    /**
     * URL-safe, with no wrapping or padding, which is the encoding each receipt part uses.
     */
    private fun b64(text: String) =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun activationIsRefusedAndTheDeviceStaysUnactivated() = runBlocking {
        val prefs = PreferencesManager(stub.app)
        // Any code is refused, and afterwards the device is still reported as not activated.
        assertTrue(LicenseApi.activate(stub.app, prefs, "ANY-CODE").isFailure)
        assertTrue(LicenseApi.purchaseConfig().isFailure)
        assertFalse(LicenseApi.isDeviceActivated(prefs, prefs.deviceId))
        assertFalse(prefs.isActivated())
    }

    @Test
    fun forgedOrForeignReceiptsDoNotActivate() {
        val prefs = PreferencesManager(stub.app)
        // The payload claims an active licence for this device with the largest offline limit, so
        // only the signature can reject it.
        val payload = """{"licenseId":"l1","deviceId":"${prefs.deviceId}","status":"active","licenseExpiresAt":0,"offlineUntil":${Long.MAX_VALUE}}"""
        val forged = b64(payload) + "." + b64("not a signature")
        // Writes the receipt, the device and the is_activated flag at once; commit is synchronous,
        // so the checks below see them.
        prefs.prefs.edit().putString("activation_receipt", forged)
            .putString("activation_device", prefs.deviceId).putBoolean("is_activated", true).commit()
        assertFalse(LicenseApi.isDeviceActivated(prefs, prefs.deviceId))
        assertFalse(prefs.isActivated())
        // No payload is returned for a receipt whose signature fails.
        assertNull(LicenseApi.currentPayload(prefs))

        // Even with the device id changed to another device, the receipt does not activate this
        // device.
        prefs.prefs.edit().putString("activation_device", "another-device").commit()
        assertFalse(LicenseApi.isDeviceActivated(prefs, prefs.deviceId))
    }
}
