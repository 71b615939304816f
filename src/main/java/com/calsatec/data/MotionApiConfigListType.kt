/*
 * Gives Gson the full List<MotionApiConfig> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.MotionApiConfig

class MotionApiConfigListType : TypeToken<List<MotionApiConfig>>()
