/*
 * Flips the camera direction in a copy of the params. Front becomes back, and any other value,
 * including back, becomes front.
 */
package com.example.colorfulcam.camera

import androidx.camera.core.CameraSelector
import com.example.colorfulcam.gl.FilterParams

internal object FlipLens : Function1<FilterParams, FilterParams> {
    /**
     * Only LENS_FACING_FRONT is tested, so an unexpected lensFacing value also ends up as front.
     */
    override fun invoke(p: FilterParams): FilterParams =
        p.copy(lensFacing = if (p.lensFacing == CameraSelector.LENS_FACING_FRONT)
            CameraSelector.LENS_FACING_BACK
        else
            CameraSelector.LENS_FACING_FRONT)
}
