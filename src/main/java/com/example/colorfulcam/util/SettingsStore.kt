/*
 * Persists one FilterParams as the app's global defaults in a Preferences DataStore, with each
 * field stored under its own typed key. load reads a single snapshot of the store and rebuilds the
 * params, filling any absent key with a fixed default. save writes every field back inside one
 * edit transaction. The string names of the keys are what identify the stored values, so renaming
 * one makes its previously saved value read back as the default.
 */
package com.example.colorfulcam.util

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.colorfulcam.gl.AVAILABLE_RATIOS
import com.example.colorfulcam.gl.FLASH_AUTO
import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.gl.LENS_BACK
import com.example.colorfulcam.gl.RATIO_FULL
import com.example.colorfulcam.gl.RES_HIGH
import kotlinx.coroutines.flow.first

/**
 * 持久化相机 & 滤镜参数（全局默认值）。
 */
object SettingsStore {

    /**
     * Each field uses the same key object in load and save. Adding a field to FilterParams
     * therefore needs a new key here and a matching line in both methods, or that value will be
     * neither restored nor stored.
     */
    private val K_PRESET           = stringPreferencesKey("presetId")
    private val K_STRENGTH         = floatPreferencesKey("strength")
    private val K_SAT              = floatPreferencesKey("saturation")
    private val K_GRAIN            = floatPreferencesKey("grain")
    private val K_GLOW             = floatPreferencesKey("glow")
    private val K_LENS             = intPreferencesKey("lensFacing")
    private val K_FLASH            = intPreferencesKey("flashMode")
    private val K_TIMER            = intPreferencesKey("timerSeconds")
    private val K_RATIO            = stringPreferencesKey("aspectRatio")
    private val K_FRAME            = booleanPreferencesKey("frame")
    private val K_WM               = booleanPreferencesKey("watermark")
    private val K_HDR              = booleanPreferencesKey("hdr")
    private val K_RES              = intPreferencesKey("resolutionTier")
    private val K_TEMP             = floatPreferencesKey("temperature")
    private val K_TINT             = floatPreferencesKey("tint")
    private val K_BRIGHTNESS       = floatPreferencesKey("brightness")
    private val K_CONTRAST         = floatPreferencesKey("contrast")
    private val K_VIGNETTE         = floatPreferencesKey("vignette")
    private val K_MIRROR           = booleanPreferencesKey("mirror")

    /**
     * first() takes only the current snapshot and then stops collecting, so this suspends once and
     * does not follow later changes. For example, a saved ratio that is missing from
     * AVAILABLE_RATIOS reads back as "FULL", just as a missing key does.
     */
    suspend fun load(context: Context): FilterParams {
        val p = context.dataStore.data.first()
        // 缺失的 key 使用默认值；不在 AVAILABLE_RATIOS 中的比例回退为 "FULL"。
        return FilterParams(
            presetId       = p[K_PRESET] ?: "original",
            strength       = p[K_STRENGTH] ?: 1f,
            saturation     = p[K_SAT] ?: 1f,
            grain          = p[K_GRAIN] ?: 0f,
            glow           = p[K_GLOW] ?: 0f,
            lensFacing     = p[K_LENS] ?: LENS_BACK,
            flashMode      = p[K_FLASH] ?: FLASH_AUTO,
            timerSeconds   = p[K_TIMER] ?: 0,
            aspectRatio    = (p[K_RATIO] ?: RATIO_FULL).takeIf { it in AVAILABLE_RATIOS } ?: RATIO_FULL,
            frame          = p[K_FRAME] ?: false,
            watermark      = p[K_WM] ?: false,
            hdr            = p[K_HDR] ?: false,
            resolutionTier = p[K_RES] ?: RES_HIGH,
            temperature    = p[K_TEMP] ?: 0f,
            tint           = p[K_TINT] ?: 0f,
            brightness     = p[K_BRIGHTNESS] ?: 0f,
            contrast       = p[K_CONTRAST] ?: 1f,
            vignette       = p[K_VIGNETTE] ?: 0f,
            mirror         = p[K_MIRROR] ?: false,
        )
    }

    /**
     * All nineteen fields are written unconditionally in one edit block, so they are committed
     * together. aspectRatio is stored as given even if it is not in AVAILABLE_RATIOS, and load
     * maps such a value to "FULL".
     */
    suspend fun save(context: Context, params: FilterParams) {
        context.dataStore.edit { d ->
            d[K_PRESET]      = params.presetId
            d[K_STRENGTH]    = params.strength
            d[K_SAT]         = params.saturation
            d[K_GRAIN]       = params.grain
            d[K_GLOW]        = params.glow
            d[K_LENS]        = params.lensFacing
            d[K_FLASH]       = params.flashMode
            d[K_TIMER]       = params.timerSeconds
            d[K_RATIO]       = params.aspectRatio
            d[K_FRAME]       = params.frame
            d[K_WM]          = params.watermark
            d[K_HDR]         = params.hdr
            d[K_RES]         = params.resolutionTier
            d[K_TEMP]        = params.temperature
            d[K_TINT]        = params.tint
            d[K_BRIGHTNESS]  = params.brightness
            d[K_CONTRAST]    = params.contrast
            d[K_VIGNETTE]    = params.vignette
            d[K_MIRROR]      = params.mirror
        }
    }
}
