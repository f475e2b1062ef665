/*
 * Takes a Float and sends onUpdate a params copy with only vignette changed. The other fields come
 * from the params captured at construction.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams

internal class VignetteUpdate(private val onUpdate: (FilterParams) -> Unit, private val params: FilterParams) : (Float) -> Unit {
    override fun invoke(value: Float) {
        onUpdate(params.copy(vignette = value))
    }
}
