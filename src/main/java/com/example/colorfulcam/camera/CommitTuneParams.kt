/*
 * Takes edited FilterParams and stores them in the view model by handing update a function that
 * returns the new value.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams

internal class CommitTuneParams(
    private val viewModel: CameraViewModel,
) : Function1<FilterParams, Unit> {
    override fun invoke(newParams: FilterParams) {
        viewModel.update(ReplaceTuneParams(newParams))
    }
}
