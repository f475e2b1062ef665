/*
 * Offers a three-way resolution choice, stored as an integer tier (0 high, 1 1080P, 2 720P),
 * passed to onUpdate in a copy of params with resolutionTier replaced.
 */
package com.example.colorfulcam.camera

import androidx.compose.runtime.Composable

import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.gl.RES_HIGH
import com.example.colorfulcam.gl.RES_LOW
import com.example.colorfulcam.gl.RES_MED

internal class ResolutionRowContent(
    private val params: FilterParams,
    private val onUpdate: (FilterParams) -> Unit,
) {
    @Composable
    fun invoke() {
        OptionRow(
            options = listOf(RES_HIGH to "高", RES_MED to "中 1080P", RES_LOW to "低 720P"),
            current = params.resolutionTier,
            onSelect = { t -> onUpdate(params.copy(resolutionTier = t)) },
        )
    }
}
