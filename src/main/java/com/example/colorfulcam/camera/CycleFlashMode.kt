/*
 * Returns a copy of the params where only flashMode is advanced by nextFlash, and every other
 * field is kept.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams

internal object CycleFlashMode : Function1<FilterParams, FilterParams> {
    override fun invoke(p: FilterParams): FilterParams = p.copy(flashMode = nextFlash(p.flashMode))
}
