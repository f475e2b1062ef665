/*
 * Stand-in for the video encoder, the microphone and the device's storage under Robolectric, where
 * MediaCodec has no input surface, AudioRecord no sound and StatFs no free space. Framework shadows
 * and setup only; not the app's code. The encoder turns each camera frame that reaches its input
 * surface into one placeholder key frame stamped with the frame's sensor time; the microphone
 * gives silence at its real pace; Robolectric's MediaMuxer writes the samples to the file, and
 * each finished file is registered with Robolectric's MediaMetadataRetriever (its duration from the
 * samples' timestamps, a frame of the camera stand-in's picture), as a player would read them.
 */
package com.example.colorfulcam.stubs;

import android.graphics.Bitmap;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A test that records lists {@link Codec}, {@link Muxer} and {@link RecordingMonitor} in its shadows, with the camera's. */
public final class MediaStandIn {
    private static final byte[] PLACEHOLDER_FRAME = {0, 0, 0, 1, 0x65};
    private static final Map<Surface, Codec> inputSurfaces = new WeakHashMap<>();

    private MediaStandIn() {}

    /** Gives the device 1 GiB of free storage, a silent microphone and an AAC encoder of 2048-byte buffers. */
    public static void install() {
        int blocks = (1 << 30) / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats("/", blocks, blocks, blocks);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Like a microphone, reads at most what the buffer holds.
                int bytes = Math.min(sizeInBytes, buffer.capacity());
                for (int i = 0; i < bytes; i++) buffer.put(i, (byte) 0);
                long bytesPerSecond = (long) record.getSampleRate() * record.getFormat().getFrameSizeInBytes();
                LockSupport.parkNanos(bytes * 1_000_000_000L / bytesPerSecond);
                return bytes;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
    }

    /** A camera frame for {@code surface}: a running encoder whose input surface it is emits one frame. */
    public static void frame(Surface surface, long sensorTimestampNs) {
        Codec codec;
        synchronized (inputSurfaces) {
            codec = inputSurfaces.get(surface);
        }
        if (codec != null) codec.encode(sensorTimestampNs / 1000);
    }

    /**
     * A MediaCodec that also takes a persistent input surface. Codecs fed by buffers (audio) get all
     * their input buffers offered at start, as a real codec does.
     */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        private String name;
        private Surface inputSurface;
        private volatile boolean running;
        private long lastTimeUs;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            this.name = name;
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected static Surface native_createPersistentInputSurface() {
            Class<? extends Surface> persistent = ReflectionHelpers.loadClass(
                MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
            return ReflectionHelpers.callConstructor(persistent);
        }

        @Implementation
        protected static void native_releasePersistentInputSurface(Surface surface) {
            synchronized (inputSurfaces) {
                inputSurfaces.remove(surface);
            }
        }

        @Implementation
        protected void native_setInputSurface(Surface surface) {
            inputSurface = surface;
            synchronized (inputSurfaces) {
                inputSurfaces.put(surface, this);
            }
        }

        /**
         * The codec list's entry of this codec, found by its name or, when made by type, its type
         * (Robolectric finds none, so every codec would get the list's first entry).
         */
        @Implementation
        protected MediaCodecInfo getOwnCodecInfo() {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.getName().equals(name) || Arrays.asList(info.getSupportedTypes()).contains(name)) return info;
            }
            return null;
        }

        @Override
        @Implementation
        protected void native_start() {
            super.native_start();
            running = true;
            if (inputSurface != null) return;
            for (Integer index; (index = freeBuffers().poll()) != null; ) {
                ReflectionHelpers.callInstanceMethod(ShadowMediaCodec.class, this, "makeInputBufferAvailable",
                    ClassParameter.from(int.class, index));
            }
        }

        @Implementation
        protected void native_stop() {
            running = false;
        }

        @Implementation
        protected void native_reset() {
            running = false;
        }

        @Implementation
        protected void native_release() {
            running = false;
            if (inputSurface != null) native_releasePersistentInputSurface(inputSurface);
        }

        @Implementation
        protected void signalEndOfInputStream() {
            emit(new byte[0], lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** A surface codec's output buffer goes back to the codec, as it takes no input buffers. */
        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            if (inputSurface == null) super.releaseOutputBuffer(index, render);
            else freeBuffers().add(index);
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, long renderTimestampNs) {
            releaseOutputBuffer(index, false);
        }

        /** The buffers the codec holds, not offered to its client (the parent's queue). */
        private BlockingQueue<Integer> freeBuffers() {
            return ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
        }

        private void encode(long timeUs) {
            if (!running) return;
            lastTimeUs = timeUs;
            emit(PLACEHOLDER_FRAME, timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }

        /** One output buffer, from a free buffer of the codec's (none free: the frame is dropped). */
        private synchronized void emit(byte[] data, long timeUs, int flags) {
            Integer index = freeBuffers().poll();
            if (index == null) return;
            ByteBuffer input = getBuffers(true)[index];
            input.clear();
            input.put(data);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, data.length, timeUs, flags);
            ReflectionHelpers.callInstanceMethod(ShadowMediaCodec.class, this, "makeOutputBufferAvailable",
                ClassParameter.from(int.class, index), ClassParameter.from(MediaCodec.BufferInfo.class, info));
        }
    }

    /** Robolectric's muxer, which also registers each finished file with MediaMetadataRetriever. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, Recording> recordings = new ConcurrentHashMap<>();
        @RealObject private MediaMuxer muxer;

        private static final class Recording {
            final String path;
            int width;
            int height;
            boolean hasAudio;
            long firstUs = Long.MAX_VALUE;
            long lastUs = Long.MIN_VALUE;

            Recording(String path) {
                this.path = path;
            }
        }

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            recordings.put(ReflectionHelpers.<Long>getField(muxer, "mNativeObject"), new Recording(path));
        }

        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            Recording recording = recordings.get(nativeObject);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals("width")) recording.width = (Integer) values[i];
                if (keys[i].equals("height")) recording.height = (Integer) values[i];
                if (keys[i].equals("mime") && ((String) values[i]).startsWith("audio/")) recording.hasAudio = true;
            }
            return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer buffer, int offset,
                int size, long presentationTimeUs, int flags) {
            Recording recording = recordings.get(nativeObject);
            synchronized (recording) {
                recording.firstUs = Math.min(recording.firstUs, presentationTimeUs);
                recording.lastUs = Math.max(recording.lastUs, presentationTimeUs);
            }
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, buffer, offset, size, presentationTimeUs, flags);
        }

        /** Closes the file; its duration, whether it has sound and a key frame at each whole second are what a retriever then reads. */
        @Implementation
        protected static void nativeStop(long nativeObject) {
            ShadowMediaMuxer.nativeStop(nativeObject);
            Recording recording = recordings.remove(nativeObject);
            if (recording.lastUs < recording.firstUs) return; // no samples
            long durationUs = recording.lastUs - recording.firstUs;
            ShadowMediaMetadataRetriever.addMetadata(recording.path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationUs / 1000));
            if (recording.hasAudio) ShadowMediaMetadataRetriever.addMetadata(recording.path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            if (recording.width == 0) return; // no video track
            Bitmap frame = Bitmap.createBitmap(recording.width, recording.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(CameraStandIn.INSTANCE.getJPEG_COLOR());
            for (long t = 0; t <= durationUs; t += 1_000_000L) ShadowMediaMetadataRetriever.addFrame(recording.path, t, frame);
        }
    }

    /** The microphone's recording monitor: Robolectric's audio service lists no active recordings. */
    @Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
    public static class RecordingMonitor {
        @Implementation
        protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
            return null;
        }
    }
}
