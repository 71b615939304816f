/*
 * Gives Gson the full List<SavedPromptTemplate> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.SavedPromptTemplate

class SavedPromptTemplateListType : TypeToken<List<SavedPromptTemplate>>()
