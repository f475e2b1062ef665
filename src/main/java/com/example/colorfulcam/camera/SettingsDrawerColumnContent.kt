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
import com.example.colorfulcam.gl.RES_HIGH
import com.example.colorfulcam.gl.RES_LOW
import com.example.colorfulcam.gl.RES_MED

/**
 * If a params value matches no listed option, for example a timerSeconds of 3, no chip in that row
 * is selected.
 */
@Composable
internal fun ColumnScope.SettingsSection(params: FilterParams, onUpdate: (FilterParams) -> Unit) {
    LabeledRow("拍照分辨率", {
        listOf(
            RES_HIGH to "2K",
            RES_MED to "全高清",
            RES_LOW to "高清",
        ).forEach { (r, label) ->
            FilterChip(
                selected = params.resolutionTier == r,
                onClick = { onUpdate(params.copy(resolutionTier = r)) },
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
