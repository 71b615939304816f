/*
 * Gives Gson the full List<DramaAnalysisPromptTemplate> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.DramaAnalysisPromptTemplate

class DramaAnalysisPromptTemplateListType : TypeToken<List<DramaAnalysisPromptTemplate>>()
