/*
 * Defines the string keys for storyboard video prompt fields, two ordered lists of those keys, and
 * a lookup from each key to its Chinese display label.
 */
package com.calsatec.model

object StoryboardVideoPromptField {
    const val VISUAL_PROMPT = "visual_prompt"
    const val SCENE = "scene"
    const val SHOT_SIZE = "shot_size"
    const val CAMERA = "camera"
    const val COMPOSITION = "composition"
    const val ACTION = "action"
    const val EMOTION = "emotion"
    const val LIGHTING = "lighting"
    const val DIALOGUE_PERFORMANCE = "dialogue_performance"
    const val NARRATION = "narration"
    const val SUBTITLE = "subtitle"
    const val AUDIO_CUES = "audio_cues"
    const val BGM = "bgm"
    const val TRANSITION = "transition"
    const val EDITING_PACE = "editing_pace"
    const val FIRST_FRAME_PROMPT = "first_frame_prompt"
    const val CONTINUITY = "continuity"

    /**
     * A 10-key subset of all, in the same relative order; it leaves out narration, subtitle, audio
     * cues, BGM, transition, editing pace and first-frame prompt.
     */
    val defaultFields = listOf(
        VISUAL_PROMPT,
        SCENE,
        SHOT_SIZE,
        CAMERA,
        COMPOSITION,
        ACTION,
        EMOTION,
        LIGHTING,
        DIALOGUE_PERFORMANCE,
        CONTINUITY
    )

    /**
     * Holds each of the 17 constants exactly once, and label has its own text for every one of
     * them.
     */
    val all = listOf(
        VISUAL_PROMPT,
        SCENE,
        SHOT_SIZE,
        CAMERA,
        COMPOSITION,
        ACTION,
        EMOTION,
        LIGHTING,
        DIALOGUE_PERFORMANCE,
        NARRATION,
        SUBTITLE,
        AUDIO_CUES,
        BGM,
        TRANSITION,
        EDITING_PACE,
        FIRST_FRAME_PROMPT,
        CONTINUITY
    )

    /**
     * Keys outside the known set fall through to else and come back unchanged, so label("foo")
     * returns "foo"; the BGM key maps to the uppercase text "BGM".
     */
    fun label(field: String): String {
        return when (field) {
            VISUAL_PROMPT -> "画面内容"
            SCENE -> "场景信息"
            SHOT_SIZE -> "景别"
            CAMERA -> "运镜"
            COMPOSITION -> "构图"
            ACTION -> "人物动作"
            EMOTION -> "人物表情"
            LIGHTING -> "光线"
            DIALOGUE_PERFORMANCE -> "对白表演"
            NARRATION -> "旁白"
            SUBTITLE -> "字幕"
            AUDIO_CUES -> "音效"
            BGM -> "BGM"
            TRANSITION -> "转场"
            EDITING_PACE -> "剪辑节奏"
            FIRST_FRAME_PROMPT -> "首帧图片提示词"
            CONTINUITY -> "连续性要求"
            else -> field
        }
    }
}
