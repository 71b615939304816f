/*
 * Gives Gson the full Map<String, List<String>> type, so JSON objects deserialize with list
 * values.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken

class DetectedCapabilitiesType : TypeToken<Map<String, List<String>>>()
