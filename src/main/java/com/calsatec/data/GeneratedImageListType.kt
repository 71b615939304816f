/*
 * Gives Gson the full List<GeneratedImage> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.GeneratedImage

class GeneratedImageListType : TypeToken<List<GeneratedImage>>()
