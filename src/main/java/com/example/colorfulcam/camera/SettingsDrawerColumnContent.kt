/*
 * Renders the capture-settings chips for photo resolution and self-timer. Each chip shows as
 * selected when its value equals the current params. A click sends a modified copy of the params
 * to onUpdate, so the highlight only moves once the caller passes the new params back in.
 */
package com.example.colorfulcam.camera

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.colorfulcam.gl.FilterParams

/**
 * If a params value matches no listed option, for example a timerSeconds of 3, no chip in that row
 * is selected.
 */
@Composable
private fun ColumnScope.SettingsSection(params: FilterParams, onUpdate: (FilterParams) -> Unit) {
    LabeledRow("拍照分辨率", {
        listOf(
            PhotoResolution.Auto to "自动",
            PhotoResolution.High to "高清",
            PhotoResolution.Fhd to "全高清",
            PhotoResolution.Qhd to "2K",
        ).forEach { (r, label) ->
            FilterChip(
                selected = params.photoResolution == r,
                onClick = { onUpdate(params.copy(photoResolution = r)) },
                label = { Text(label, fontSize = 12.sp) },
            )
        }
    })
    Text(
        "切换时会短暂重绑相机，实际尺寸取设备最接近的可用值",
        color = Color.White.copy(alpha = 0.45f),
        fontSize = 11.sp,
    )
    // The timer options are in seconds, and 0 is the "off" choice.
    LabeledRow("定时", {
        listOf(
            0 to "关",
            2 to "2秒",
            5 to "5秒",
            10 to "10秒",
        ).forEach { (s, label) ->
            FilterChip(
                selected = params.timerSeconds == s,
                onClick = { onUpdate(params.copy(timerSeconds = s)) },
                label = { Text(label, fontSize = 12.sp) },
            )
        }
    })
}
