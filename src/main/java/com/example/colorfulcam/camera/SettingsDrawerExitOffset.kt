/*
 * Returns the given Int as is, e.g. 0 stays 0 and -3 stays -3.
 */
package com.example.colorfulcam.camera

internal object `CameraScreenKt$CameraScreen$13$11` : Function1<Int, Int> {
    override fun invoke(it: Int): Int = it
}
