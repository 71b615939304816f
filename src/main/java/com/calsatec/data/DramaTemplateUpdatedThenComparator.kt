/*
 * Asks the primary comparator first and, only when it returns zero, breaks the tie by updatedAt,
 * newest first; two templates that are both default fall through to updatedAt.
 */
package com.calsatec.data

import com.calsatec.model.DramaAnalysisPromptTemplate

class DramaTemplateUpdatedThenComparator(
    private val primary: Comparator<DramaAnalysisPromptTemplate>,
) : Comparator<DramaAnalysisPromptTemplate> {
    override fun compare(o1: DramaAnalysisPromptTemplate, o2: DramaAnalysisPromptTemplate): Int {
        return primary.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o2.updatedAt, o1.updatedAt)
    }
}
