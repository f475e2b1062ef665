/*
 * Keeps the current FilterParams in a StateFlow, which load() fills once from SettingsStore.
 * update applies a transform, publishes the result at once and saves it in a coroutine.
 */
package com.example.colorfulcam.camera

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.util.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the filter parameters. Loads persisted values once;
 * changes are requested via [update] and persisted.
 */
class CameraViewModel(app: Application) : AndroidViewModel(app) {
    private val _params = MutableStateFlow(FilterParams())
    val params: StateFlow<FilterParams> = _params

    private var loaded = false
    fun load() {
        // The flag is set before the coroutine starts, so repeated calls launch only one read.
        if (loaded) return
        loaded = true
        viewModelScope.launch { _params.value = SettingsStore.load(getApplication()) }
    }

    fun update(block: (FilterParams) -> FilterParams) {
        // The transform gets the current value, so callers change only the fields they need.
        val next = block(_params.value)
        _params.value = next
        viewModelScope.launch { SettingsStore.save(getApplication(), next) }
    }
}
