/*
 * The flash parameter part of the settings drawer: flash brightness, duration A, meter B and torch
 * brightness as sliders within BleFlashManager's public bounds. A slider follows the finger
 * locally and sends its value when released (FLASH SET / TORCH SET, clamped and saved by
 * BleFlashManager); values synced back from the unit show as they arrive, and so does the result
 * text of the last command.
 */
package com.example.colorfulcam.camera

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.colorfulcam.ble.BleFlashManager
import kotlin.math.roundToInt

@Composable
internal fun FlashParamPanel(connected: Boolean) {
    val params by BleFlashManager.params.collectAsState()
    val result by BleFlashManager.lastParamResult.collectAsState()
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("闪光参数", color = Color.White, fontSize = 13.sp)
        if (!connected) {
            Text("未连接闪光灯，调整只保存在本机", color = Color.Gray, fontSize = 11.sp)
        }
        ParamSlider("闪光亮度", params.flashBrightness,
            BleFlashManager.BRIGHTNESS_MIN, BleFlashManager.BRIGHTNESS_MAX, BleFlashManager.BRIGHTNESS_STEP) {
            BleFlashManager.setFlashParams(it, params.durationA, params.meterB)
        }
        ParamSlider("时长 A", params.durationA, BleFlashManager.DURATION_A_MIN, BleFlashManager.DURATION_A_MAX, 1) {
            BleFlashManager.setFlashParams(params.flashBrightness, it, params.meterB)
        }
        ParamSlider("测光 B", params.meterB, BleFlashManager.METER_B_MIN, BleFlashManager.METER_B_MAX, 1) {
            BleFlashManager.setFlashParams(params.flashBrightness, params.durationA, it)
        }
        ParamSlider("手电亮度", params.torchBrightness,
            BleFlashManager.BRIGHTNESS_MIN, BleFlashManager.BRIGHTNESS_MAX, BleFlashManager.BRIGHTNESS_STEP) {
            BleFlashManager.setTorchBrightness(it)
        }
        result?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp) }
    }
}

/** 整数滑块：拖动时只改本地显示，松手才通过 [onCommit] 下发；外部值变化时跟随。 */
@Composable
private fun ParamSlider(label: String, value: Int, min: Int, max: Int, step: Int, onCommit: (Int) -> Unit) {
    var local by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Text("$label  ${local.roundToInt()}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
    Slider(
        value = local,
        onValueChange = { local = it },
        onValueChangeFinished = { onCommit(local.roundToInt()) },
        valueRange = min.toFloat()..max.toFloat(),
        // steps counts the stops between the ends, e.g. 10..100 by 10 has 8.
        steps = (max - min) / step - 1,
    )
}
