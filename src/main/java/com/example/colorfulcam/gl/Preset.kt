/*
 * One built-in film look. FilterPresets builds each by position: id, Chinese name, label, chip
 * colour, then the tone values in the shader's uniform order. Only contrast, brightness and
 * presetSat are always given; the rest default to 0, which leaves that part of the grade neutral.
 */
package com.example.colorfulcam.gl

/**
 * 胶片预设。
 *
 * @param id         唯一 id（小写），FilterParams.presetId 保存它。
 * @param name       显示名（中文）。
 * @param label      胶片型号标签（大写）。
 * @param color      胶片条颜色，ARGB。
 * @param contrast   对比度倍率（1 = 不变）。
 * @param brightness 亮度偏移（0 = 不变）。
 * @param presetSat  预设饱和度（1 = 不变，0 = 黑白）。
 * @param temperature 色温偏移，正为暖。
 * @param tint       色调偏移，正为偏绿。
 * @param fade       褪色量。
 * @param vignette   暗角量。
 * @param highlights 高光偏移。
 * @param shadows    阴影偏移。
 * @param bleach     留银冲洗量。
 */
data class Preset(
    val id: String,
    val name: String,
    val label: String,
    val color: Long,
    val contrast: Float,
    val brightness: Float,
    val presetSat: Float,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val fade: Float = 0f,
    val vignette: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val bleach: Float = 0f,
)
