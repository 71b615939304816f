/*
 * Deletes an encoded audio file and returns whether the deletion succeeded.
 */
package com.calsatec.data

import java.io.File

suspend fun deleteEncodedAudio(encodedAudio: File): Boolean {
    return encodedAudio.delete()
}
