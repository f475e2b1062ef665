/*
 * Update function that ignores the current FilterParams and returns the params captured at
 * construction, replacing them wholesale.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams

internal class ReplaceSettingsParams(
    private val newParams: FilterParams,
) : Function1<FilterParams, FilterParams> {
    override fun invoke(_p: FilterParams): FilterParams = newParams
}
