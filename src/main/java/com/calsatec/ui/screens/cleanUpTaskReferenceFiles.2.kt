/*
 * Passes the context, task id and referenced URIs unchanged to copyReferenceImagesForTask, and
 * returns the list of strings it yields.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

internal suspend fun copyReferencePaths(
    context: Context,
    taskId: String,
    referencedUris: List<Uri>
): List<String> = copyReferenceImagesForTask(context, taskId, referencedUris)
