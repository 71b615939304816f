/*
 * Defines the known asset category strings, lists them, and maps each one to a display label and a
 * default priority; both lookups fall back to the other values for any unknown string.
 */
package com.calsatec.model

object ProjectAssetCategory {
    const val PERSON = "person"
    const val SCENE = "scene"
    const val PROP = "prop"
    const val COSTUME = "costume"
    const val MAKEUP = "makeup"
    const val VEHICLE = "vehicle"
    const val STYLE = "style"
    const val SOUND = "sound"
    const val OTHER = "other"

    val all = listOf(
        PERSON,
        SCENE,
        PROP,
        COSTUME,
        MAKEUP,
        VEHICLE,
        STYLE,
        SOUND,
        OTHER
    )

    /**
     * Returns the display label; any unmatched string, including an empty one, gets the same label
     * as OTHER.
     */
    fun label(category: String): String {
        return when (category) {
            PERSON -> "人物"
            SCENE -> "场景"
            PROP -> "道具"
            COSTUME -> "服装"
            MAKEUP -> "妆造"
            VEHICLE -> "载具"
            STYLE -> "风格"
            SOUND -> "声音"
            else -> "其他"
        }
    }

    /**
     * Ranks person highest at 100 and any unmatched category lowest at 40.
     */
    fun defaultPriority(category: String): Int {
        return when (category) {
            PERSON -> 100
            SCENE -> 90
            COSTUME -> 80
            MAKEUP -> 65
            VEHICLE -> 60
            PROP -> 70
            STYLE -> 50
            SOUND -> 55
            else -> 40
        }
    }
}
