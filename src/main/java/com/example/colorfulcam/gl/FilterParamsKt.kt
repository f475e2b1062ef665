/*
 * Defines the integer and string codes that FilterParams stores for lens, flash, aspect ratio and
 * resolution choices; ratioValue turns a ratio string into width over height and returns 0 to mean
 * no crop.
 */
@file:JvmName("FilterParamsKt")

package com.example.colorfulcam.gl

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
