/*
 * The tune panel: sliders for brightness, contrast, saturation, grain, vignette and warmth and a
 * mirror switch. Each control hands onUpdate a copy of params with its one field changed (the
 * *Update classes), so the preview follows at once and the caller saves the new params.
 */
package com.example.colorfulcam.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.colorfulcam.gl.FilterParams

/**
 * The sliders are controlled: each shows the value in params, and each handler is built from the
 * params of this composition. A drag therefore shows only once the caller stores the new params
 * and passes them back in, and the next change is then copied from those params rather than from
 * stale ones.
 */
@Composable
internal fun TunePanel(params: FilterParams, onUpdate: (FilterParams) -> Unit, onClose: () -> Unit) {
    // Only the top corners are rounded, and the black background is 85% opaque.
    Column(
        Modifier.fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title takes all spare width, which pushes the done text to the right end of the
            // row.
            Text("调节", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // clickable comes before padding, so the 8 dp padding is part of the tap area.
            Text(
                "完成",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onClose).padding(8.dp),
            )
        }
        // Brightness is an offset in -0.3..0.3 that PhotoFilter adds to the preset's value.
        // Contrast is a factor in 0.5..1.5 that multiplies the preset's value, so a preset
        // contrast of 1.2 at the slider's top gives 1.8.
        TuneSlider("亮度", params.brightness, -0.3f..0.3f, BrightnessUpdate(onUpdate, params))
        TuneSlider("对比度", params.contrast, 0.5f..1.5f, ContrastUpdate(onUpdate, params))
        TuneSlider("饱和度", params.saturation, 0f..2f, SaturationUpdate(onUpdate, params))
        TuneSlider("颗粒", params.grain, 0f..1f, GrainUpdate(onUpdate, params))
        TuneSlider("暗角", params.vignette, 0f..1f, VignetteUpdate(onUpdate, params))
        // Warmth is also added to the preset's temperature, in -1..1.
        TuneSlider("冷暖", params.temperature, -1f..1f, WarmthUpdate(onUpdate, params))
        SwitchRow("镜像", "预览与照片水平翻转", checked = params.mirror, onCheckedChange = MirrorUpdate(onUpdate, params))
    }
}

@Composable
private fun TuneSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label shows two decimals, so a contrast of 1 reads "1.00". The label takes 30% of
        // the width and the slider 70%.
        Text("$label ${"%.2f".format(value)}", color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(0.3f))
        // onValueChange fires on every drag step, so onUpdate runs many times during one drag.
        Slider(value = value, onValueChange = onChange, valueRange = range, modifier = Modifier.weight(0.7f))
    }
}
