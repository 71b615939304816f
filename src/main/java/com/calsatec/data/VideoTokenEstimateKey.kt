package com.calsatec.data

import com.calsatec.model.MotionApiConfig

/** 预估结果的键：归属 / 接口配置 / 比例 / 分辨率 / 时长 / 参考素材。 */
data class VideoTokenEstimateKey(
    val owner: String,
    val api: MotionApiConfig,
    val ratio: String,
    val resolution: String,
    val durationSeconds: Int,
    val references: List<String>,
)
