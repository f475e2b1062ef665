/*
 * Takes a Boolean and sends onUpdate a params copy with only mirror changed. The other fields come
 * from the params captured at construction.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams

internal class MirrorUpdate(private val onUpdate: (FilterParams) -> Unit, private val params: FilterParams) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onUpdate(params.copy(mirror = value))
    }
}
