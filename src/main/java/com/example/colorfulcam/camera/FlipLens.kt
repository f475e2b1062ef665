/*
 * Flips the camera direction in a copy of the params. Back becomes front, and any other value,
 * including front, becomes back.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.gl.LENS_BACK
import com.example.colorfulcam.gl.LENS_FRONT

internal object FlipLens : Function1<FilterParams, FilterParams> {
    /**
     * Only LENS_BACK is tested, so an unexpected lensFacing value ends up as back.
     */
    override fun invoke(p: FilterParams): FilterParams =
        p.copy(lensFacing = if (p.lensFacing == LENS_BACK)
            LENS_FRONT
        else
            LENS_BACK)
}
