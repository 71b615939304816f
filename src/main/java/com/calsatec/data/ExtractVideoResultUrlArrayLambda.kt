/*
 * Maps an array index to the video result URL found in that element, one level deeper.
 */
package com.calsatec.data

import org.json.JSONArray

private class ExtractVideoResultUrlArrayLambda(
    private val value: Any,
    private val depth: Int,
) : (Int) -> String {
    /**
     * Throws ClassCastException unless value is a JSONArray; an out-of-range index passes null on.
     */
    override operator fun invoke(index: Int): String = UnifiedAppApi.extractVideoResultUrl((value as JSONArray).opt(index), depth + 1)
}
