/*
 * Sorts templates by isDefault in descending order because the arguments are swapped, so true
 * comes before false.
 */
package com.calsatec.data

import com.calsatec.model.DramaAnalysisPromptTemplate

class DramaTemplateDefaultComparator : Comparator<DramaAnalysisPromptTemplate> {
    override fun compare(o1: DramaAnalysisPromptTemplate, o2: DramaAnalysisPromptTemplate): Int {
        return compareValues(o2.isDefault, o1.isDefault)
    }
}
