/*
 * Orders saved prompt templates newest first by updatedAt, because compareValues receives the
 * second argument first.
 */
package com.calsatec.data

import com.calsatec.model.SavedPromptTemplate

class SavedPromptTemplateUpdatedComparator : Comparator<SavedPromptTemplate> {
    override fun compare(o1: SavedPromptTemplate, o2: SavedPromptTemplate): Int {
        return compareValues(o2.updatedAt, o1.updatedAt)
    }
}
