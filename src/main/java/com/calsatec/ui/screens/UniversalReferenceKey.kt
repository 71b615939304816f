/*
 * Keys each reference by its URI string prefixed with ref_, ignoring the index.
 */
package com.calsatec.ui.screens

import android.net.Uri

internal object UniversalReferenceKey : (Int, Uri) -> Any by { _, uri -> "ref_$uri" }
