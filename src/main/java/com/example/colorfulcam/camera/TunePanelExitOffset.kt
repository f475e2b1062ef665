/*
 * Passes its Int argument straight through, e.g. 12 returns 12.
 */
package com.example.colorfulcam.camera

internal object `CameraScreenKt$CameraScreen$13$8$2` : Function1<Int, Int> {
    override fun invoke(it: Int): Int = it
}
