/*
 * The README's start command, run by Robolectric as the app's host: grants the camera, microphone
 * and BLE permissions, puts in the stand-ins, starts MainActivity, gives the preview its
 * SurfaceTexture, waits until the back camera is open, then saves a screenshot to
 * target/screenshot.png and prints the texts on the screen. Not the app's code.
 */
package com.example.colorfulcam.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.colorfulcam.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        CameraStandIn.install(app)
        FlashUnitStandIn.install(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val root = activity.window.decorView
        TextureHost.attach(root)
        val provider = ProcessCameraProvider.getInstance(app)
        val end = System.currentTimeMillis() + 15_000
        while (!(provider.isDone && provider.get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).cameraState.value?.type == CameraState.Type.OPEN)) {
            check(System.currentTimeMillis() < end) { "the camera preview was not bound" }
            idle()
            Thread.sleep(20)
        }
        repeat(10) { idle() }
        println("ColorfulCam started: the back camera's preview is bound.")

        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/screenshot.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("On screen: " + texts(root).joinToString(" | "))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun texts(v: View): List<String> = when (v) {
        is ViewRootForTest -> collect(v.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { collect(it) }
}
