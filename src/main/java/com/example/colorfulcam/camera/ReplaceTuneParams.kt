/*
 * Update function that discards the current FilterParams and yields the params it was built with,
 * so the whole value is replaced.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams

internal class ReplaceTuneParams(
    private val newParams: FilterParams,
) : Function1<FilterParams, FilterParams> {
    override fun invoke(_p: FilterParams): FilterParams = newParams
}
