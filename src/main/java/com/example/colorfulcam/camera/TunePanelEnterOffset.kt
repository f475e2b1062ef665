/*
 * Identity mapping on Int, so 7 comes back as 7.
 */
package com.example.colorfulcam.camera

internal object `CameraScreenKt$CameraScreen$13$8$1` : Function1<Int, Int> {
    override fun invoke(it: Int): Int = it
}
