/*
 * Handles a transform gesture by turning the pinch scale into a new zoom target for applyZoom, and
 * ignores the centroid, pan and rotation.
 */
package com.example.colorfulcam.camera

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PinchZoom(
    private val zoomRatio                : MutableState<Float>,
    private val cameraRef                : MutableState<Camera?>,
    private val minZoomRatio             : MutableState<Float>,
    private val maxZoomRatio             : MutableState<Float>,
    private val lastZoomCmdAt            : MutableState<Long>,
) : Function4<Offset, Offset, Float, Float, Unit> {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        // A scale of exactly 1 means no pinch, so nothing is sent. Otherwise the target is the
        // current ratio times the factor, e.g. 2.0 × 1.1 = 2.2. The min, max and last-command
        // states are handed on unchanged.
        if (zoom != 1f) applyZoom(
            cameraRef, minZoomRatio, maxZoomRatio, zoomRatio, lastZoomCmdAt,
            zoomRatio.value * zoom
        )
    }
}
