/*
 * Gives Gson the full List<ApiConfig> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.ApiConfig

class ApiConfigListType : TypeToken<List<ApiConfig>>()
