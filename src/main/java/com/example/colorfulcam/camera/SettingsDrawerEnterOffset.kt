/*
 * Identity function on Int, returning its argument unchanged, so 5 maps to 5.
 */
package com.example.colorfulcam.camera

internal object `CameraScreenKt$CameraScreen$13$10` : Function1<Int, Int> {
    override fun invoke(it: Int): Int = it
}
