/*
 * Gives Gson the full Map<String, String> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken

class VideoModelNoteType : TypeToken<Map<String, String>>()
