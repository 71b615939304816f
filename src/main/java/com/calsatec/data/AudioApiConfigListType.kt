/*
 * Gives Gson the full List<AudioApiConfig> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.AudioApiConfig

class AudioApiConfigListType : TypeToken<List<AudioApiConfig>>()
