package com.example.colorfulcam.gl

/**
 * 一组完整的实时滤镜参数。
 *
 * @param presetId  当前选中的胶片预设 id。
 * @param strength  预设强度（1 = 完全套用预设）。
 * @param saturation 饱和度微调（1 = 原饱和度）。
 * @param grain     颗粒微调。
 * @param glow      泛光微调。
 * @param lensFacing [LENS_BACK] 或 [LENS_FRONT]。
 * @param flashMode  [FLASH_AUTO] / [FLASH_ON] / [FLASH_OFF]。
 * @param timerSeconds 拍照延时秒数，0 = 关。
 * @param aspectRatio 输出画幅：[RATIO_FULL]、[RATIO_1_1]、[RATIO_3_4]、[RATIO_9_16]。
 * @param frame     是否加边框。
 * @param watermark 是否加水印。
 * @param hdr       是否启用 HDR。
 * @param resolutionTier 输出分辨率档位：[RES_HIGH] / [RES_MED] / [RES_LOW]。
 * @param temperature 白平衡-冷暖，0 为中性。
 * @param tint        白平衡-色偏，0 为中性。
 * @param brightness  亮度微调，叠加在预设亮度上，0 为不变。
 * @param contrast    对比度微调，乘在预设对比度上，1 为不变。
 * @param vignette    暗角微调，叠加在预设暗角上，0 为不变。
 * @param mirror      是否水平镜像（预览与照片）。
 */
data class FilterParams(
    val presetId: String = "original",
    val strength: Float = 1f,
    val saturation: Float = 1f,
    val grain: Float = 0f,
    val glow: Float = 0f,
    val lensFacing: Int = LENS_BACK,
    val flashMode: Int = FLASH_AUTO,
    val timerSeconds: Int = 0,
    val aspectRatio: String = RATIO_FULL,
    val frame: Boolean = false,
    val watermark: Boolean = false,
    val hdr: Boolean = false,
    val resolutionTier: Int = RES_HIGH,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val vignette: Float = 0f,
    val mirror: Boolean = false,
)

/*
 * Defines the integer and string codes that FilterParams stores for lens, flash, aspect ratio and
 * resolution choices; ratioValue turns a ratio string into width over height and returns 0 to mean
 * no crop.
 */
const val LENS_BACK = 0
const val LENS_FRONT = 1
const val FLASH_AUTO = 0
const val FLASH_ON = 1
const val FLASH_OFF = 2

// 画幅比例（宽 / 高）。
const val RATIO_FULL = "FULL"   // 全屏幕，不裁剪
const val RATIO_1_1 = "1:1"     // 正方形
const val RATIO_3_4 = "3:4"     // 竖拍
const val RATIO_9_16 = "9:16"   // 更竖

val AVAILABLE_RATIOS = listOf(RATIO_FULL, RATIO_1_1, RATIO_3_4, RATIO_9_16)

// 取景预览框比例。
const val PREVIEW_FRAME_RATIO = 0.75f

/** 画幅字符串 → 宽/高数值；FULL 及未知值返回 0（不裁剪）。 */
fun ratioValue(ratio: String): Float = when (ratio) {
    RATIO_1_1 -> 1f
    // Gives 0.75, the same value as PREVIEW_FRAME_RATIO.
    RATIO_3_4 -> 3f / 4f
    RATIO_9_16 -> 9f / 16f
    else -> 0f
}

// 输出分辨率档位。
const val RES_HIGH = 0   // 高
const val RES_MED = 1    // 中
const val RES_LOW = 2    // 低
