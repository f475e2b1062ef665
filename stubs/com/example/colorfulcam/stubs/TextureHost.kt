/*
 * Stand-in for the window system's part under Robolectric: a real device gives every attached
 * TextureView a SurfaceTexture and tells its listener; Robolectric never does. attach() finds the
 * TextureViews in a view tree and does that host's part for each. Not the app's code.
 */
package com.example.colorfulcam.stubs

import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

object TextureHost {
    /** Hands each TextureView under [root] that has none yet a SurfaceTexture; returns how many. */
    fun attach(root: View): Int {
        if (root is TextureView) {
            if (root.surfaceTexture != null) return 0
            val st = SurfaceTexture(false)
            root.setSurfaceTexture(st)
            root.surfaceTextureListener?.onSurfaceTextureAvailable(st, root.width.coerceAtLeast(1), root.height.coerceAtLeast(1))
            return 1
        }
        if (root !is ViewGroup) return 0
        return (0 until root.childCount).sumOf { attach(root.getChildAt(it)) }
    }
}
