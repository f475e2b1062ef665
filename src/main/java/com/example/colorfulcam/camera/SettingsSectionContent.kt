/*
 * Builds the picture-format settings: an aspect-ratio choice with a hint line under it, then
 * switches for the paper frame and the date watermark. Each control hands onUpdate a copy of
 * params with one field changed and keeps no state, so the caller must pass the new params back
 * for the change to show.
 */
package com.example.colorfulcam.camera

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.gl.RATIO_1_1
import com.example.colorfulcam.gl.RATIO_3_4
import com.example.colorfulcam.gl.RATIO_9_16
import com.example.colorfulcam.gl.RATIO_FULL

/** [SettingsSection] 内部内容。 */
internal class SettingsSectionContent(
    private val params: FilterParams,
    private val onUpdate: (FilterParams) -> Unit,
) {
    @Composable
    fun ColumnScope.invoke() {
        LabeledRow("比例") {
            OptionRow(
                options = listOf(RATIO_FULL to "FULL", RATIO_1_1 to "1:1", RATIO_3_4 to "3:4", RATIO_9_16 to "9:16"),
                current = params.aspectRatio,
                onSelect = { r -> onUpdate(params.copy(aspectRatio = r)) },
            )
            Text(
                text = "3:4 / 9:16 竖构图 · FULL 为原始比例",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 10.sp,
            )
        }
        SwitchRow("相纸边框", null, checked = params.frame) { onUpdate(params.copy(frame = it)) }
        SwitchRow("日期水印", null, checked = params.watermark) { onUpdate(params.copy(watermark = it)) }
    }
}
