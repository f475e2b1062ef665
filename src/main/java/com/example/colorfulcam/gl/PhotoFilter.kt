/*
 * Runs the film filter over a finished photo off screen: a pbuffer EGL context on the calling
 * thread, the photo uploaded as a 2D texture, one quad drawn with FRAGMENT_2D into a framebuffer
 * of the photo's size, and the pixels read back. The uniforms are the preview's: the preset's tone
 * values with the user's adjustments on top.
 */
package com.example.colorfulcam.gl

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds no state between calls: each apply creates and destroys its own EGL display binding,
 * context, surface and GL objects.
 */
object PhotoFilter {

    /** 返回套用滤镜后的新图（ARGB_8888，与原图同尺寸）；原图不变。 */
    fun apply(src: Bitmap, p: FilterParams): Bitmap {
        val w = src.width
        val h = src.height
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // The major and minor version are written into the same array, at offsets 0 and 1.
        EGL14.eglInitialize(display, version, 0, version, 1)
        val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
        val num = IntArray(1)
        // Only the first matching config is requested and used. It must be ES2-renderable, usable
        // for a pbuffer, and 8 bits per RGBA channel.
        EGL14.eglChooseConfig(
            display,
            intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE,
            ),
            0, configs, 0, 1, num, 0,
        )
        val context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        // A 1×1 pbuffer only serves to make the context current. Drawing goes to the w×h
        // framebuffer set up in render, so the output size does not depend on this surface.
        val surface = EGL14.eglCreatePbufferSurface(
            display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
        )
        EGL14.eglMakeCurrent(display, surface, surface, context)
        // Whether render returns or throws, the finally block releases the context, destroys the
        // surface and context, and terminates the display.
        try {
            return render(src, p, w, h)
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        }
    }

    /**
     * Must run with the context made current by apply. It uploads the photo, draws into an
     * offscreen texture, reads the pixels back, deletes its GL objects and turns the bytes into an
     * upright Bitmap.
     */
    private fun render(src: Bitmap, p: FilterParams, w: Int, h: Int): Bitmap {
        val tex = IntArray(2)
        GLES20.glGenTextures(2, tex, 0)
        // tex[0]: the photo; tex[1]: the framebuffer's colour target.
        for (id in tex) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0])
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, src, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[1])
        // Passing null data allocates an empty w×h RGBA texture to serve as the render target.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        // With tex[1] attached, the draw below fills that texture instead of the pbuffer.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[1], 0)

        val program = GlToolkit.buildProgram(VERTEX_SHADER, FRAGMENT_2D)
        GLES20.glUseProgram(program)
        // The viewport equals the photo's size, so the full quad covers each output pixel exactly
        // once.
        GLES20.glViewport(0, 0, w, h)
        val preset = FilterPresets.get(p.presetId)
        // Looks up each uniform's location by name. A name the linked program lacks gives location
        // -1, and GL ignores a glUniform call at -1.
        fun uniform(name: String, v: Float) = GLES20.glUniform1f(GLES20.glGetUniformLocation(program, name), v)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0])
        // The sampler points at unit 0, the unit tex[0] was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        uniform("uStrength", p.strength)
        uniform("uSaturation", p.saturation)
        uniform("uGrain", p.grain)
        uniform("uGlow", p.glow)
        // Seconds since an arbitrary origin, wrapped below 1000. For example, 1,234,567 s gives
        // 567.
        uniform("uTime", (System.nanoTime() / 1_000_000_000f) % 1000f)
        // The user's contrast multiplies the preset's, while the brightness values add. For
        // example, 1.2 × 0.5 gives 0.6, and 0.05 + (-0.3) gives -0.25.
        uniform("uContrast", preset.contrast * p.contrast)
        uniform("uBrightness", preset.brightness + p.brightness)
        // Preset saturation and the user's saturation travel as separate uniforms, uPresetSat and
        // uSaturation.
        uniform("uPresetSat", preset.presetSat)
        uniform("uTemp", preset.temperature + p.temperature)
        uniform("uTint", preset.tint + p.tint)
        uniform("uFade", preset.fade)
        uniform("uVignette", preset.vignette + p.vignette)
        uniform("uHighlights", preset.highlights)
        uniform("uShadows", preset.shadows)
        uniform("uBleach", preset.bleach)
        uniform("uHdr", if (p.hdr) 1f else 0f)

        val pos = GLES20.glGetAttribLocation(program, "aPosition")
        val uv = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(pos)
        // Half-sizes of 1 make the quad fill clip space, and the texture coordinates span the
        // whole photo.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, GlToolkit.quadPositions(1f, 1f))
        GLES20.glEnableVertexAttribArray(uv)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, GlToolkit.quadTexCoords())
        // Four vertices drawn as a triangle strip give two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Four bytes per pixel, so a 4000×3000 photo needs 48,000,000 bytes.
        val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        // Reads from the framebuffer that is still bound, so these are the filtered pixels.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteFramebuffers(1, fbo, 0)
        GLES20.glDeleteTextures(2, tex, 0)

        val read = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        buf.position(0)
        // The bytes are copied unchanged. RGBA byte order is the in-memory layout of ARGB_8888 on
        // Android.
        read.copyPixelsFromBuffer(buf)
        // FRAGMENT_2D samples the photo flipped, and glReadPixels starts at the bottom row: flip
        // once more to get the picture upright.
        val out = Bitmap.createBitmap(read, 0, 0, w, h, Matrix().apply { preScale(1f, -1f) }, false)
        // createBitmap can return its source, so read is recycled only when a separate bitmap came
        // back. src is never recycled here.
        if (out !== read) read.recycle()
        return out
    }
}
