/*
 * Parses a capability manifest from JSON and returns it only if it passes integrity checks,
 * otherwise null. The providers subtree is re-serialized and hashed with SHA-256 as lowercase hex.
 * That hash must match the manifest's sha256 ignoring case, and the schema version and a non-empty
 * providers list are also checked.
 */
package com.calsatec.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.calsatec.model.CapabilityManifest
import java.security.MessageDigest

object CapabilityManifestIntegrity {
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun parse(json: String): CapabilityManifest? {
        // Malformed JSON or a root that is not an object yields null instead of throwing.
        val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return null
        val manifest = runCatching { gson.fromJson(root, CapabilityManifest::class.java) }.getOrNull() ?: return null
        // The digest covers the compact toString of the parsed subtree, so input whitespace does
        // not affect it but key order does.
        val providersJson = root.get("providers") ?: return null
        // The manifest is accepted only if its digest matches the serialized providers
        val actualDigest = sha256(providersJson.toString())
        return if (
            manifest.schemaVersion in 1..2 &&
            manifest.providers.isNotEmpty() &&
            manifest.sha256.equals(actualDigest, ignoreCase = true)
        ) manifest else null
    }

    /**
     * Each byte is formatted as two lowercase hex digits, which gives a 64-character string.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
