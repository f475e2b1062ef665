// Part of the camera stand-in under Robolectric (test support, not the app's code): the capture
// session of a stand-in camera, which completes its requests as a camera HAL would.
package com.example.colorfulcam.stubs

import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.util.ReflectionHelpers

/**
 * The camera session: answers every capture with onCaptureStarted / onCaptureCompleted. A result
 * echoes its request's settings with 3A converged (AF: ACTIVE_SCAN for a few frames after an AF
 * trigger, then FOCUSED_LOCKED until a cancel; AE and AWB: LOCKED when the request locks them, else
 * CONVERGED), and each ImageReader the request targets receives one image ([StandInSurfaceImage]).
 * Repeating requests run on a daemon thread at [FRAME_INTERVAL_MS].
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @field:RealObject private lateinit var session: CameraCaptureSessionImpl
    @Volatile private var repeating: Thread? = null
    private var afLocked = false
    private var scanFrames = 0

    // Single captures and bursts (Handler and Executor variants), then repeating requests.
    @Implementation override fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = submit(listOf(r), exec(h), cb, false)
    @Implementation override fun captureSingleRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = submit(listOf(r), e, cb, false)
    @Implementation protected fun captureBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = submit(rs, exec(h), cb, false)
    @Implementation protected fun captureBurstRequests(rs: List<CaptureRequest>, e: Executor, cb: CaptureCallback?) = submit(rs, e, cb, false)
    @Implementation override fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = submit(listOf(r), exec(h), cb, true)
    @Implementation override fun setSingleRepeatingRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = submit(listOf(r), e, cb, true)
    @Implementation protected fun setRepeatingBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = submit(rs, exec(h), cb, true)
    @Implementation protected fun setRepeatingBurstRequests(rs: List<CaptureRequest>, e: Executor, cb: CaptureCallback?) = submit(rs, e, cb, true)
    @Implementation protected fun stopRepeating() = stopRepeatingThread()
    @Implementation protected fun abortCaptures() = stopRepeatingThread()
    @Implementation override fun close() { stopRepeatingThread(); super.close() }

    private fun exec(handler: Handler?) = Executor { r -> if (handler != null) handler.post(r) else r.run() }

    private fun submit(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?, repeat: Boolean): Int {
        val sequence = sequences.incrementAndGet()
        if (!repeat) {
            executor.execute { val last = requests.map { frame(it, callback) }.last(); callback?.onCaptureSequenceCompleted(session, sequence, last) }
            return sequence
        }
        stopRepeatingThread()
        val thread = Thread({
            try {
                while (true) {
                    requests.forEach { r -> executor.execute { frame(r, callback) } }
                    Thread.sleep(FRAME_INTERVAL_MS)
                }
            } catch (_: InterruptedException) { // stopRepeating, abortCaptures or close
            }
        }, THREAD_NAME)
        thread.isDaemon = true
        repeating = thread
        synchronized(live) { live.add(this) }
        thread.start()
        return sequence
    }

    private fun stopRepeatingThread() {
        repeating?.interrupt()
        repeating = null
        synchronized(live) { live.remove(this) }
    }

    /**
     * One frame: started, an image to each ImageReader target (tagged with the request's JPEG_ORIENTATION)
     * and a frame to each video encoder target, then the completed result.
     */
    private fun frame(request: CaptureRequest, callback: CaptureCallback?): Long {
        val frameNumber = frames.incrementAndGet()
        val timestamp = System.nanoTime() // the clock CameraX's video encoder times its start and stop on
        callback?.onCaptureStarted(session, request, timestamp, frameNumber)
        val orientation = request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0
        for (surface in request.targets) {
            StandInSurfaceImage.post(surface, timestamp, orientation)
            MediaStandIn.frame(surface, timestamp)
        }
        callback?.onCaptureCompleted(session, request, result(request, frameNumber, timestamp))
        return frameNumber
    }

    private fun result(request: CaptureRequest, frameNumber: Long, timestamp: Long): TotalCaptureResult {
        // Robolectric's metadata shadow keeps values in a map that the copy constructor copies;
        // CaptureResult's constructor moves the metadata and so loses it: put the echo back afterwards.
        val echo = CameraMetadataNative(ReflectionHelpers.getField<CameraMetadataNative>(request, "mLogicalCameraSettings"))
        echo.set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
        echo.set(CaptureResult.CONTROL_AF_STATE, afState(request))
        val aeLock = request.get(CaptureRequest.CONTROL_AE_LOCK) == true
        val awbLock = request.get(CaptureRequest.CONTROL_AWB_LOCK) == true
        echo.set(CaptureResult.CONTROL_AE_STATE, if (aeLock) CaptureResult.CONTROL_AE_STATE_LOCKED else CaptureResult.CONTROL_AE_STATE_CONVERGED)
        echo.set(CaptureResult.CONTROL_AWB_STATE, if (awbLock) CaptureResult.CONTROL_AWB_STATE_LOCKED else CaptureResult.CONTROL_AWB_STATE_CONVERGED)
        val result = TotalCaptureResult(session.device.id, CameraMetadataNative(), request, 0, frameNumber, null, 0, arrayOf())
        ReflectionHelpers.setField(result, "mResults", echo)
        return result
    }

    /** AF trigger: the next [SCAN_FRAMES] results scan, then FOCUSED_LOCKED until a cancel. */
    @Synchronized
    private fun afState(request: CaptureRequest): Int {
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> {
                afLocked = true
                scanFrames = SCAN_FRAMES
                lastAfRegions = request.get(CaptureRequest.CONTROL_AF_REGIONS)?.toList()
            }
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> { afLocked = false; scanFrames = 0 }
        }
        return when {
            scanFrames > 0 -> { scanFrames--; CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN }
            afLocked -> CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            request.get(CaptureRequest.CONTROL_AF_MODE) in CONTINUOUS_AF -> CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
            else -> CaptureResult.CONTROL_AF_STATE_INACTIVE
        }
    }

    companion object {
        const val FRAME_INTERVAL_MS = 50L // repeating requests: 20 frames a second
        const val THREAD_NAME = "camera-stand-in-repeating"
        private const val SCAN_FRAMES = 3
        private val CONTINUOUS_AF = setOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        private val sequences = AtomicInteger()
        private val frames = AtomicLong()
        private val live = mutableSetOf<StandInCaptureSession>()

        /** The AF regions (sensor pixels) of the last autofocus trigger a camera received. */
        @Volatile var lastAfRegions: List<MeteringRectangle>? = null

        /** Stops every repeating request (called by [CameraStandIn.install]). */
        fun stopAll() = synchronized(live) { live.toList() }.forEach { it.stopRepeatingThread() }
    }
}
