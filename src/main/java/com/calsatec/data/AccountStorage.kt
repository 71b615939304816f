/*
 * Gives each signed-in user a separate folder under the app's files directory, named from their
 * user id.
 */
package com.calsatec.data

import android.content.Context
import java.io.File

object AccountStorage {
    fun accountKey(context: Context): String {
        val userId = PreferencesManager(context).getAppAccountSession()?.user?.id.orEmpty()
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "a/b" becomes "a_b"; the result is capped at 80 characters and a missing id becomes
        // "anonymous".
        return userId.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifBlank { "anonymous" }
    }

    fun directory(context: Context, name: String): File =
        File(context.filesDir, "accounts/${accountKey(context)}/$name").apply { mkdirs() }
}
