/*
 * Gives Gson the full List<GeneratedVideo> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.GeneratedVideo

class GeneratedVideoListType : TypeToken<List<GeneratedVideo>>()
