/*
 * Receives edited FilterParams and commits them to the view model. It passes update a function
 * that swaps in the whole new value.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.gl.FilterParams

internal class CommitSettingsParams(
    private val viewModel: CameraViewModel,
) : Function1<FilterParams, Unit> {
    override fun invoke(newParams: FilterParams) {
        viewModel.update(ReplaceSettingsParams(newParams))
    }
}
