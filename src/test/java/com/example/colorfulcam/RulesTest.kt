package com.example.colorfulcam

import android.graphics.Rect
import androidx.datastore.preferences.core.edit
import com.example.colorfulcam.camera.nextFlash
import com.example.colorfulcam.camera.ratioCrop
import com.example.colorfulcam.gl.FLASH_AUTO
import com.example.colorfulcam.gl.FLASH_OFF
import com.example.colorfulcam.gl.FLASH_ON
import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.gl.FilterPresets
import com.example.colorfulcam.gl.LENS_FRONT
import com.example.colorfulcam.gl.RATIO_1_1
import com.example.colorfulcam.gl.RATIO_9_16
import com.example.colorfulcam.gl.RES_LOW
import com.example.colorfulcam.gl.ratioValue
import com.example.colorfulcam.util.SettingsStore
import com.example.colorfulcam.util.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The getter fetches the current Application on each use.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun presetLookupFallsBackToOriginal() {
        // Known ids return their own preset; an unknown id and the empty id both fall back to the
        // one with id "original".
        assertEquals("VELVIA", FilterPresets.get("vivid").label)
        assertEquals(0f, FilterPresets.get("mono").presetSat)
        // The tenth float of fuji-cc is bleach; the defaults fill what a short entry leaves out.
        assertEquals(0.22f, FilterPresets.get("fuji-cc").bleach)
        assertEquals(0f, FilterPresets.get("warm").bleach)
        assertEquals("original", FilterPresets.get("no-such-film").id)
        assertEquals("original", FilterPresets.get("").id)
    }

    @Test
    fun settingsStoreKeepsEveryField() = runBlocking {
        // The store is cleared first, so load must return the FilterParams() defaults.
        context.dataStore.edit { it.clear() }
        assertEquals(FilterParams(), SettingsStore.load(context))
        val all = FilterParams(
            presetId = "portra400", strength = 0.5f, saturation = 1.3f, grain = 0.4f, glow = 0.2f,
            lensFacing = LENS_FRONT, flashMode = FLASH_OFF, timerSeconds = 5, aspectRatio = RATIO_9_16,
            frame = true, watermark = true, hdr = true, resolutionTier = RES_LOW, temperature = -0.4f,
            tint = 0.1f, brightness = 0.2f, contrast = 1.3f, vignette = 0.6f, mirror = true,
        )
        // Every field is set away from its default, so a field that save or load dropped would
        // break the equality.
        SettingsStore.save(context, all)
        assertEquals(all, SettingsStore.load(context))
        // A ratio the app doesn't offer reads back as FULL.
        SettingsStore.save(context, all.copy(aspectRatio = "2:3"))
        assertEquals("FULL", SettingsStore.load(context).aspectRatio)
    }

    @Test
    fun ratioCropKeepsTheCentredLargestArea() {
        // Worked number: 1:1 on 3000x4000 keeps a 3000 square, and (4000 - 3000) / 2 = 500 is
        // trimmed top and bottom. For 9:16, the width becomes 4000 * 9 / 16 = 2250, and (3000 -
        // 2250) / 2 = 375 is trimmed from each side.
        assertEquals(Rect(0, 500, 3000, 3500), ratioCrop(3000, 4000, ratioValue(RATIO_1_1)))
        // 9:16 on a 3:4 portrait photo trims the sides.
        assertEquals(Rect(375, 0, 2625, 4000), ratioCrop(3000, 4000, ratioValue(RATIO_9_16)))
        // FULL leaves the whole frame.
        assertEquals(Rect(0, 0, 3000, 4000), ratioCrop(3000, 4000, ratioValue("FULL")))
    }

    @Test
    fun flashModeCyclesAutoOnOff() {
        // Three steps bring the mode back to where it started.
        assertEquals(FLASH_ON, nextFlash(FLASH_AUTO))
        assertEquals(FLASH_OFF, nextFlash(FLASH_ON))
        assertEquals(FLASH_AUTO, nextFlash(FLASH_OFF))
    }
}
