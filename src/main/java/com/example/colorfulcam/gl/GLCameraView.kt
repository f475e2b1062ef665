package com.example.colorfulcam.gl

import android.content.Context
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.TextureView
import android.view.View
import java.nio.FloatBuffer
import java.util.Locale
import kotlin.math.abs

/**
 * 把相機畫面交給 GPU 處理的預覽元件。
 * 實際 GL 操作全部丟到背景 GL 執行緒。
 */
class GLCameraView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {

    /**
     * Every GL and EGL call runs on this single background looper, because the EGL context is made
     * current only on this thread; UI-thread callbacks post their GL work through glHandler.
     */
    private val glThread = HandlerThread("CameraGLThread").also { it.start() }
    private val glHandler = Handler(glThread.looper)

    // 相機輸出用的 SurfaceTexture (frame-available 會在 GL 執行緒回呼)
    @Volatile
    var cameraSurfaceTexture: SurfaceTexture? = null
        private set

    // 目前畫面在 View 內實際顯示的區域
    @Volatile
    var displayRect: RectF? = null
        private set

    /**
     * Set on the GL thread in initGL. The external texture created there is what
     * cameraSurfaceTexture is bound to.
     */
    @Volatile private var cameraTextureId = -1
    /**
     * Becomes true only at the very end of a successful initGL and false at the start of
     * releaseGL. UI-thread methods read it to decide whether posting a redraw is worthwhile, so it
     * is volatile.
     */
    @Volatile private var initialized = false
    @Volatile private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    @Volatile private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    @Volatile private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    @Volatile private var eglConfig: EGLConfig? = null

    private var program = 0
    private var viewWidth = 0
    private var viewHeight = 0

    // 相機輸出的 frame 尺寸 (預設 1024x768)
@Volatile private var frameW = 1024
@Volatile private var frameH = 768
/**
 * The last logged st string and diagnostic string, so a log line is printed only when the value
 * changes instead of on every frame.
 */
private var lastSt = ""
private var lastDiag = ""
/**
 * Holds the camera SurfaceTexture after init, so a listener registered later still receives it. It
 * is cleared again by releaseGL.
 */
private var pendingSurfaceTexture: SurfaceTexture? = null
private var onTextureReady: ((SurfaceTexture) -> Unit)? = null

/**
 * Replaced as a whole by updateParams. drawFrame reads it once into a local, so one frame never
 * mixes two parameter sets.
 */
@Volatile private var previewParams = FilterParams()
/**
 * Scratch matrices reused by every drawFrame call to avoid per-frame allocation; only touched on
 * the GL thread.
 */
private val stMatrix16 = FloatArray(16)
private val cropMatrix16 = FloatArray(16)
private val frameMatrix16 = FloatArray(16)
private val time = TimeCounter()

// 旋轉的 st 矩陣記錄機制
private val stableStMatrix16 = FloatArray(16)  // 記住最後一個旋轉 (穩定) 的 st 矩陣
/**
 * Once true, every later non-rotated st matrix is overwritten by stableStMatrix16. The rotated
 * flag in drawFrame therefore stays true from then on.
 */
private var hasStableSt = false  // 是否已有穩定的 st 矩陣

/**
 * Shader uniform and attribute handles, filled by cacheUniformLocations after the program is
 * built; -1 until then.
 */
private var locTexture = -1
private var locTransform = -1
private var locStrength = -1
private var locSaturation = -1
private var locGrain = -1
private var locGlow = -1
private var locTime = -1
private var locContrast = -1
private var locBrightness = -1
private var locPresetSat = -1
private var locTemp = -1
private var locTint = -1
private var locFade = -1
private var locVignette = -1
private var locHighlights = -1
private var locShadows = -1
private var locBleach = -1
private var locHdr = -1
private var locPosition = -1
private var locTexCoord = -1

init {
    surfaceTextureListener = this@GLCameraView
    // 初始化 stableStMatrix16 為 identity
    Matrix.setIdentityM(stableStMatrix16, 0)
}

    /**
     * 設定 preview frame 尺寸 (相機實際輸出的 buffer 方向,例如 1024x768 即 4:3 landscape)。
     */
fun setPreviewFrameSize(w: Int, h: Int) {
    // Posts a redraw so the new ratio shows without waiting for the next camera frame. That redraw
    // still calls updateTexImage, which re-latches the current frame.
    if (w > 0 && h > 0) {
        frameW = w
        frameH = h
        if (initialized) {
            glHandler.post { drawFrame() }
        }
    }
}

override fun onAttachedToWindow() {
    super.onAttachedToWindow()
}

/**
 * An exact or at-most spec size is used as-is, so the view fills whatever space the parent offers;
 * only a zero size falls back to TextureView's default measuring.
 */
override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // spec 有尺寸時直接採用,否則交給預設測量
    val w = View.MeasureSpec.getSize(widthMeasureSpec)
    val h = View.MeasureSpec.getSize(heightMeasureSpec)

    if (w > 0 && h > 0) {
        setMeasuredDimension(w, h)
    } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
}

override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
}

override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
}

/**
 * If initGL has already run, the listener is invoked at once on the caller's thread with the
 * existing texture. Otherwise initGL invokes it later on the GL thread.
 */
fun setOnCameraTextureReadyListener(l: (SurfaceTexture) -> Unit) {
    onTextureReady = l
    pendingSurfaceTexture?.let(l)
}

fun updateParams(params: FilterParams) {
    previewParams = params
    if (initialized) {
        glHandler.post { drawFrame() }
    }
}

/**
 * viewWidth and viewHeight are stored before posting initGL, which reads them for its first
 * glViewport.
 */
override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    surface.setDefaultBufferSize(width, height)
    viewWidth = width
    viewHeight = height
    glHandler.post { initGL(surface) }
}

override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    surface.setDefaultBufferSize(width, height)
    viewWidth = width
    viewHeight = height
    // Before init the posted block does nothing; initGL then sets the viewport from the stored
    // size.
    glHandler.post { if (initialized) GLES20.glViewport(0, 0, width, height) }
}

/**
 * GL teardown is only queued, so it runs after any draws already posted; those and the teardown
 * still use the surface, so it is released on the GL thread after them (returning false keeps
 * TextureView from releasing it now). The view is discarded with its window, so the GL thread
 * then ends once that queued work is done.
 */
override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    glHandler.post {
        releaseGL()
        surface.release()
    }
    glThread.quitSafely()
    return false
}

/**
 * Left empty on purpose: redraws are driven by the camera texture's frame-available callback, not
 * by this view's own surface updates.
 */
override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    // 靠相機自己的 frame-available 往 GL 執行緒推
}

/**
 * Each failing step logs and returns early, leaving initialized false, so drawFrame and the posted
 * redraws become no-ops. EGL objects created before the failure stay in their fields until
 * releaseGL.
 */
private fun initGL(outputSurface: SurfaceTexture) {
    try {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.e("GLCam", "eglGetDisplay failed")
            return
        }

        val version = IntArray(2)
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e("GLCam", "eglInitialize failed")
            return
        }

        // Requests an ES 2.0-capable RGBA8888 config.
        val attribs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE,
                EGL14.EGL_OPENGL_ES2_BIT,

                        EGL14.EGL_RED_SIZE,
                        8,
                        EGL14.EGL_GREEN_SIZE,
                        8,
                        EGL14.EGL_BLUE_SIZE,
                        8,
                        EGL14.EGL_ALPHA_SIZE,
                        8,

                        EGL14.EGL_NONE
        )

        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfig = IntArray(1)
        // At most one config is requested. A zero count counts as failure even if the call itself
        // returned true.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfig, 0) ||
            numConfig[0] == 0
        ) {
            Log.e("GLCam", "eglChooseConfig failed")
            return
        }
        eglConfig = configs[0]

        val ctxAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        eglContext =
                EGL14.eglCreateContext(
                        eglDisplay,
                        eglConfig,
                        EGL14.EGL_NO_CONTEXT,
                        ctxAttribs,
                        0
                )
        eglSurface =
                EGL14.eglCreateWindowSurface(
                        eglDisplay,
                        eglConfig,
                        outputSurface,
                        intArrayOf(EGL14.EGL_NONE),
                        0
                )

        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            Log.e("GLCam", "eglCreateWindowSurface failed")
            return
        }

        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log.e("GLCam", "eglMakeCurrent failed")
            return
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f)

        // The camera writes into an external OES texture, which is why every bind and parameter
        // call below uses GL_TEXTURE_EXTERNAL_OES.
        val texIds = IntArray(1)
        GLES20.glGenTextures(1, texIds, 0)
        cameraTextureId = texIds[0]

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,cameraTextureId)
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
        )

        cameraSurfaceTexture = SurfaceTexture(cameraTextureId).also {
            // Passing glHandler makes drawFrame run on the GL thread once per camera frame, where
            // the context is current.
            it.setOnFrameAvailableListener({ drawFrame() }, glHandler)
        }

        program = GlToolkit.buildProgram(VERTEX_SHADER, FRAGMENT_OES)
        GLES20.glUseProgram(program)
        cacheUniformLocations()

        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        // Set before the texture is handed out, so any updateParams or size change that follows
        // will post real draws.
        initialized = true

        pendingSurfaceTexture = cameraSurfaceTexture
        onTextureReady?.invoke(cameraSurfaceTexture!!)
    } catch (e: Exception) {
        Log.e("GLCam", "initGL EXCEPTION", e)
    }
}

/**
 * Names must match the shader sources. A name the program lacks yields -1, and glUniform calls
 * with location -1 are silently ignored.
 */
private fun cacheUniformLocations() {
    locTexture = GLES20.glGetUniformLocation(program, "uTexture")
    locTransform = GLES20.glGetUniformLocation(program, "uTransform")
    locStrength = GLES20.glGetUniformLocation(program, "uStrength")
    locSaturation = GLES20.glGetUniformLocation(program, "uSaturation")
    locGrain = GLES20.glGetUniformLocation(program, "uGrain")
    locGlow = GLES20.glGetUniformLocation(program, "uGlow")
    locTime = GLES20.glGetUniformLocation(program, "uTime")
    locContrast = GLES20.glGetUniformLocation(program, "uContrast")
    locBrightness = GLES20.glGetUniformLocation(program, "uBrightness")
    locPresetSat = GLES20.glGetUniformLocation(program, "uPresetSat")
    locTemp = GLES20.glGetUniformLocation(program, "uTemp")
    locTint = GLES20.glGetUniformLocation(program, "uTint")
    locFade = GLES20.glGetUniformLocation(program, "uFade")
    locVignette = GLES20.glGetUniformLocation(program, "uVignette")
    locHighlights = GLES20.glGetUniformLocation(program, "uHighlights")
    locShadows = GLES20.glGetUniformLocation(program, "uShadows")
    locBleach = GLES20.glGetUniformLocation(program, "uBleach")
    locHdr = GLES20.glGetUniformLocation(program, "uHdr")
    locPosition = GLES20.glGetAttribLocation(program, "aPosition")
    locTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
}

/**
 * Per frame: latch the camera image, settle the st matrix, fit the target ratio into the view,
 * build a centered UV crop, upload all uniforms, draw one quad and swap.
 */
private fun drawFrame() {
    if (!initialized || program == 0 || cameraSurfaceTexture == null) return

    try {
        // If latching throws, the whole frame is skipped and nothing is drawn or swapped.
        cameraSurfaceTexture!!.updateTexImage()
    } catch (e: Exception) {
        Log.e("GLCam", "updateTexImage EXC", e)
        return
    }
    cameraSurfaceTexture!!.getTransformMatrix(stMatrix16)

    // st 矩陣為旋轉時記住它,否則沿用上一個旋轉的 st 矩陣 (保持穩定)
    if (abs(stMatrix16[1]) > abs(stMatrix16[0])) {
        System.arraycopy(stMatrix16, 0, stableStMatrix16, 0, 16)
        hasStableSt = true
    } else if (hasStableSt) {
        System.arraycopy(stableStMatrix16, 0, stMatrix16, 0, 16)
    }

    // st 矩陣的 2x3 部分 [m00,m01,m10,m11,tx,ty],變化時才印 log
    // Locale.US keeps the decimal point a dot, so the string comparison and log stay stable on any
    // device locale.
    val st2x3 =
            listOf(
                    stMatrix16[0],
                    stMatrix16[1],
                    stMatrix16[4],
                    stMatrix16[5],
                    stMatrix16[12],
                    stMatrix16[13],
            ).joinToString(",") { "%.4f".format(Locale.US, it) }
    if (st2x3 != lastSt) {
        lastSt = st2x3
        Log.d("GLCam", "st2x3=[$st2x3] view=${viewWidth}x${viewHeight}")
    }

    val p = previewParams
    val preset = FilterPresets.get(p.presetId)
    // Seconds wrapped to 0..1000, passed to the shader as uTime.
    val t = time.tick()

    // ── upright 畫面比例 ────────────────────────────────
    // rotated (|m01| > |m00|): upright = H / W,否則 upright = W / H
    val rotated = abs(stMatrix16[1]) > abs(stMatrix16[0])
    // Example: a 1024x768 frame with a rotated st gives 768/1024 = 0.75. coerceAtLeast(1) avoids
    // division by zero before the sizes are known.
    val uprightRatio =
            if (rotated) frameH.toFloat() / frameW.coerceAtLeast(1)
            else frameW.toFloat() / frameH.coerceAtLeast(1)

    // ── View 寬高比 (width / height) ─
    val viewRatio = viewWidth.toFloat() / viewHeight.coerceAtLeast(1)

    // ── 目標顯示比例: FULL 或無效比例時用 0.75 (3:4) ─────────────────────────
    val requested = if (p.aspectRatio == RATIO_FULL) 0f else ratioValue(p.aspectRatio)
    // A requested value of zero or below, including FULL, falls back to 0.75.
    val target = if (requested > 0f) requested else PREVIEW_FRAME_RATIO

    // ── 顯示區域: 在 View 內以目標比例置中 ─
    // 目標比 View 寬: 以寬為準;否則以高為準。
    val dispW: Float
    val dispH: Float
    // Example: a 1080x1920 view has viewRatio 0.5625. A 0.75 target is wider, so dispW = 1080,
    // dispH = 1440, giving kx = 1 and ky = 0.75.
    if (target > viewRatio) {
        dispW = viewWidth.toFloat()
        dispH = viewWidth / target
    } else {
        dispW = viewHeight * target
        dispH = viewHeight.toFloat()
    }
    // 四邊形相對 View 的比例,限制在 0..1
    val kx = (dispW / viewWidth).coerceIn(0f, 1f)
    val ky = (dispH / viewHeight).coerceIn(0f, 1f)
    val rectW = viewWidth * kx
    val rectH = viewHeight * ky
    // Continuing the example, the rect is (0, 240, 1080, 1680). It is published as volatile for
    // readers on other threads.
    displayRect = RectF(
            (viewWidth - rectW) / 2f,
            (viewHeight - rectH) / 2f,
            (viewWidth + rectW) / 2f,
            (viewHeight + rectH) / 2f
    )

    // ── 目標 UV crop ───────────────────────────────────────────
    // 目標比 upright 窄: 左右裁切;目標比 upright 寬: 上下裁切 (置中)。
    var cu0 = 0f
    var cu1 = 1f
    var cv0 = 0f
    var cv1 = 1f
    // Example: upright 0.75 and target 1.0 fall into the second branch; keep = 0.75 and c = 0.125,
    // so v spans 0.125..0.875 and u stays 0..1. Equal ratios leave the crop at full frame.
    if (target < uprightRatio) {
        val keep = target / uprightRatio
        val c = (1f - keep) / 2f
        cu0 = c
        cu1 = 1f - c
    } else if (target > uprightRatio) {
        val keep = uprightRatio / target
        val c = (1f - keep) / 2f
        cv0 = c
        cv1 = 1f - c
    }
    // 镜像: 交换左右裁切边界,畫面水平翻轉
    if (p.mirror) {
        val u0 = cu0
        cu0 = cu1
        cu1 = u0
    }
    // Three corners of the crop window in local quad coordinates are enough to define its affine
    // map.
    val p00 = mapUv(cu0, cu1, cv0, cv1, 0f, 0f) // (x=0, y=0)
    val p10 = mapUv(cu0, cu1, cv0, cv1, 1f, 0f) // (x=1, y=0)
    val p01 = mapUv(cu0, cu1, cv0, cv1, 0f, 1f) // (x=0, y=1)
    // Column-major affine matrix taking local (s,t) into the crop window: scales sit at 0 and 5,
    // offsets at 12 and 13. The next line multiplies st × crop, so a coordinate is cropped first,
    // then transformed by st.
    cropMatrix16.fill(0f)
    cropMatrix16[0] = p10[0] - p00[0]
    cropMatrix16[1] = p10[1] - p00[1]
    cropMatrix16[4] = p01[0] - p00[0]
    cropMatrix16[5] = p01[1] - p00[1]
    cropMatrix16[10] = 1f
    cropMatrix16[12] = p00[0]
    cropMatrix16[13] = p00[1]
    cropMatrix16[15] = 1f
    // frame 矩陣 = st × crop
    Matrix.multiplyMM(frameMatrix16, 0, stMatrix16, 0, cropMatrix16, 0)

    // Logged only when any value changes, so a steady preview produces one line.
    val diag =
            "view=${viewWidth}x${viewHeight} " +
            "frame=${frameW}x${frameH} st=[$st2x3] rotated=$rotated upright=$uprightRatio " +
            "target=$target quad=$kx,$ky crop=[$cu0,$cu1]x[$cv0,$cv1]"
    if (diag != lastDiag) {
        lastDiag = diag
        Log.d("GLCam", diag)
    }

    // The clear paints everything outside the quad black, forming the letterbox bars around
    // displayRect.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    GLES20.glUseProgram(program)

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
    GLES20.glUniform1i(locTexture, 0)
    // uTransform = frame 矩陣 (st × crop)
    GLES20.glUniformMatrix4fv(locTransform, 1, false, frameMatrix16, 0)

    // Strength, saturation, grain and glow come only from the user params. Brightness,
    // temperature, tint and vignette add the user offset to the preset value, contrast multiplies
    // it; fade, highlights, shadows and bleach come from the preset alone.
    GLES20.glUniform1f(locStrength, p.strength)
    GLES20.glUniform1f(locSaturation, p.saturation)
    GLES20.glUniform1f(locGrain, p.grain)
    GLES20.glUniform1f(locGlow, p.glow)
    GLES20.glUniform1f(locTime, t)

    GLES20.glUniform1f(locContrast, preset.contrast * p.contrast)
    GLES20.glUniform1f(locBrightness, preset.brightness + p.brightness)
    GLES20.glUniform1f(locPresetSat, preset.presetSat)
    GLES20.glUniform1f(locTemp, preset.temperature + p.temperature)
    GLES20.glUniform1f(locTint, preset.tint + p.tint)
    GLES20.glUniform1f(locFade, preset.fade)
    GLES20.glUniform1f(locVignette, preset.vignette + p.vignette)
    GLES20.glUniform1f(locHighlights, preset.highlights)
    GLES20.glUniform1f(locShadows, preset.shadows)
    GLES20.glUniform1f(locBleach, preset.bleach)
    GLES20.glUniform1f(locHdr, if (p.hdr) 1f else 0f)

    // 頂點為螢幕實體座標 (直向): 寬 = kx, 高 = ky → 以 frame 比例置中的區塊，其餘為黑色。
    val posBuf: FloatBuffer = GlToolkit.quadPositions(kx, ky)
    val texBuf: FloatBuffer = GlToolkit.quadTexCoords()
    GLES20.glEnableVertexAttribArray(locPosition)
    GLES20.glVertexAttribPointer(locPosition, 2, GLES20.GL_FLOAT, false, 0, posBuf)
    GLES20.glEnableVertexAttribArray(locTexCoord)
    GLES20.glVertexAttribPointer(locTexCoord, 2, GLES20.GL_FLOAT, false, 0, texBuf)

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    // A GL error is only logged; the swap below still runs.
    val err = GLES20.glGetError()
    if (err != GLES20.GL_NO_ERROR) Log.e("GLCam", "GL_ERROR after draw: $err")
    if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
        Log.e("GLCam", "eglSwapBuffers failed err=${EGL14.eglGetError()}")
    }
}

/** 以 crop 視窗矩形 + 本地座標 (x,y∈0..1) 內插出 UV。 */
private fun mapUv(
        cu0: Float,
        cu1: Float,
        cv0: Float,
        cv1: Float,
        s: Float, // 本地 x
        tv: Float // 本地 y
): FloatArray {
    // Linear interpolation: s = 0.5 with cu0 = 0.125 and cu1 = 0.875 gives 0.5.
    return floatArrayOf(
            cu0 + (cu1 - cu0) * s,
            cv0 + (cv1 - cv0) * tv,
    )
}

/**
 * initialized is cleared first, so any drawFrame already queued behind this call returns at once.
 * The EGL fields are reset even if teardown throws.
 */
private fun releaseGL() {
    initialized = false
    try {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(
                    eglDisplay,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
            )
            // The context is made non-current before the surface and context are destroyed.
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglTerminate(eglDisplay)
        }
    } catch (e: Exception) {
        Log.e("GLCam", "releaseGL EXCEPTION", e)
    }
    eglDisplay = EGL14.EGL_NO_DISPLAY
    eglContext = EGL14.EGL_NO_CONTEXT
    eglSurface = EGL14.EGL_NO_SURFACE
    // pendingSurfaceTexture is cleared too, so a listener registered after teardown is not handed
    // a released texture.
    cameraSurfaceTexture?.release()
    cameraSurfaceTexture = null
    pendingSurfaceTexture = null
}

/**
 * tick returns wall-clock seconds modulo 1000.
 */
private class TimeCounter {
    private var last = System.nanoTime()
    fun tick(): Float {
        val now = System.nanoTime()
        last = now
        return (now / 1_000_000_000f) % 1000f
    }
}
}
