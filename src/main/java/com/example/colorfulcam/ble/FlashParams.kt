package com.example.colorfulcam.ble

/** Device-side flash/torch parameters. */
data class FlashParams(
    val flashBrightness: Int = 80,
    val durationA: Int = 5,
    val meterB: Int = 3,
    val torchBrightness: Int = 60,
)
