/*
 * Describes an RSA public key by hex modulus and integer exponent, defaulting to exponent 65537.
 */
package com.calsatec.data

data class LicensePublicKey(
    val algorithm: String = "SHA256withRSA",
    val modulusHex: String = "",
    val exponent: Int = 65537,
    val createdAt: Long = 0L
)
