package com.example.colorfulcam

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import com.example.colorfulcam.ble.resetBleFlashManager
import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.gl.GLCameraView
import com.example.colorfulcam.stubs.CameraStandIn
import com.example.colorfulcam.stubs.FlashUnitStandIn
import com.example.colorfulcam.stubs.TextureHost
import com.example.colorfulcam.util.SettingsStore
import com.example.colorfulcam.util.dataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity as a user would, on the stand-ins, and reads and taps what is on screen. */
class AppHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    private var controllerOrNull: ActivityController<MainActivity>? = null
    var controller: ActivityController<MainActivity>
        get() = controllerOrNull!!
        private set(value) { controllerOrNull = value }
    val activity: MainActivity get() = controller.get()

    /** A fresh start: no saved settings, no remembered flash unit, the given permissions. */
    fun start(vararg permissions: String = ALL_PERMISSIONS, clearSettings: Boolean = true): AppHarness {
        if (clearSettings) runBlocking { app.dataStore.edit { it.clear() } }
        resetBleFlashManager()
        shadowOf(app).grantPermissions(*permissions)
        // The cameras stay registered for a second start in the same test, as the phone's do.
        if (controllerOrNull == null) CameraStandIn.install(app)
        FlashUnitStandIn.install(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    /** Gives the preview its SurfaceTexture and waits until the camera facing [lens] is open. */
    fun awaitPreview(lens: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA): AppHarness {
        TextureHost.attach(activity.window.decorView)
        waitUntil("camera open") { cameraOpen(lens) }
        return this
    }

    fun cameraOpen(lens: CameraSelector): Boolean {
        val future = ProcessCameraProvider.getInstance(app)
        if (!future.isDone) return false
        return future.get().getCameraInfo(lens).cameraState.value?.type == CameraState.Type.OPEN
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets background work (camera, DataStore, GL thread) and the main looper run until [done]. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(10)
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}; on screen: ${texts()}")
    }

    fun saved(): FilterParams = runBlocking { SettingsStore.load(app) }

    fun glView(): GLCameraView = find(activity.window.decorView) { it is GLCameraView } as GLCameraView

    fun previewParams(): FilterParams =
        GLCameraView::class.java.getDeclaredField("previewParams").apply { isAccessible = true }.get(glView()) as FilterParams

    private fun composeRoot(): ViewRootForTest = find(activity.window.decorView) { it is ViewRootForTest } as ViewRootForTest

    /** The compose views of the activity and of the dialogs shown over it, bottom to top. */
    private fun composeRoots(): List<ViewRootForTest> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull { find(it) { v -> v is ViewRootForTest } as ViewRootForTest? }

    /** The first view of type [T] in the activity's window, e.g. a VideoView inside the compose tree. */
    inline fun <reified T : View> view(): T = find(activity.window.decorView) { it is T } as T

    fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The merged semantics nodes in drawing order (dialogs last), as an accessibility service sees them. */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        composeRoots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun node(text: String): SemanticsNode = nodes().lastOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    } ?: throw AssertionError("no \"$text\" on screen: ${texts()}")

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The first node after the text starting with [label] that offers [action], e.g. a slider or a switch. */
    private fun <T> after(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): T {
        val all = nodes()
        val at = all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(label) } }
        check(at >= 0) { "no \"$label\" on screen: ${texts()}" }
        return all.drop(at + 1).first { it.config.getOrNull(action) != null }.config[action]
    }

    /** Sets the slider that follows the label starting with [label], as a drag would, and lets go. */
    fun slide(label: String, value: Float) {
        after(label, SemanticsActions.SetProgress).action!!.invoke(value)
        idle()
    }

    /** Taps the switch (or other control) that follows the label starting with [label]. */
    fun toggle(label: String) {
        after(label, SemanticsActions.OnClick).action!!.invoke()
        idle()
    }

    /** Sends one touch sequence to the compose view: each step is a list of pointer positions. */
    fun touch(vararg steps: List<Pair<Float, Float>>, stepMs: Long = 16) {
        val view = composeRoot().view
        val downAt = SystemClock.uptimeMillis()
        var prev = emptyList<Pair<Float, Float>>()
        fun send(action: Int, pts: List<Pair<Float, Float>>) {
            val props = Array(pts.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(pts.size) { i -> MotionEvent.PointerCoords().apply { x = pts[i].first; y = pts[i].second; pressure = 1f; size = 1f } }
            val e = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, pts.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
            idle(stepMs)
        }
        for (pts in steps) {
            when {
                prev.isEmpty() -> send(MotionEvent.ACTION_DOWN, pts.take(1)).also { if (pts.size > 1) send(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), pts) }
                else -> send(MotionEvent.ACTION_MOVE, pts)
            }
            prev = pts
        }
        if (prev.size > 1) send(pointer(MotionEvent.ACTION_POINTER_UP, 1), prev)
        send(MotionEvent.ACTION_UP, prev.take(1))
    }

    private fun pointer(action: Int, index: Int) = action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    fun finish() {
        if (controllerOrNull == null || activity.isDestroyed) return // never started, or finished already
        // CameraX outlives the test's Application: shut it down so the next test starts afresh. An
        // initialisation still running (or started here) is awaited first, else it would go on into
        // the next test and find that test's cameras not yet registered.
        val future = ProcessCameraProvider.getInstance(app)
        waitUntil("camera provider") { future.isDone }
        val shutdown = future.get().apply { unbindAll() }.shutdownAsync()
        waitUntil("camera shut down") { shutdown.isDone }
        controller.pause().stop().destroy()
        idle()
    }

    companion object {
        val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
    }
}
