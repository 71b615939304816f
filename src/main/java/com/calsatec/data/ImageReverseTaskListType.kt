/*
 * Gives Gson the full List<ImageReverseTask> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.ImageReverseTask

class ImageReverseTaskListType : TypeToken<List<ImageReverseTask>>()
