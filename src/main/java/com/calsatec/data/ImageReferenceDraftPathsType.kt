/*
 * Gives Gson the full List<String> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken

class ImageReferenceDraftPathsType : TypeToken<List<String>>()
