/*
 * Gives Gson the MutableMap<String, String> type token for a JSON object of strings.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken

class VideoModelNotesType : TypeToken<MutableMap<String, String>>()
