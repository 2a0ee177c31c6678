/*
 * Runs the two pipelines end to end under Robolectric. A generated tone flows from the microphone
 * capturer's delegate into the speaker renderer, and pushed NV21 patterns flow from the camera
 * capturer's delegate into the OpenGL renderer. The test pumps the main looper until 5 frames are
 * rendered and at least a second of audio has been played, then prints the chosen devices, formats
 * and the GL view's layout before shutting both pipelines down.
 */
package fm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import fm.video.AndroidOpenGLRenderer;
import fm.video.Scale;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays an app's part: the microphone goes to the speaker and the front camera to the OpenGL
 * renderer. Robolectric's shadows stand in for the devices. Run with
 * mvn -B -q test -Dtest=LoopbackExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackExample {

    private static final int TONE_SECONDS = 1;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both capturers' constructors refuse to run without these permissions, so they are
        // granted first.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Id 1 is the front camera, which getFrontDeviceNumber will return.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The provider is called for each AudioRecord, so the tone uses whatever format the
        // capturer finally opened.
        ShadowAudioRecord.setSourceProvider(LoopbackExample::tone);
        AtomicInteger bytesPlayed = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytesPlayed.addAndGet(data.length));

        // Microphone to speaker.
        fm.audio.AndroidCapturer microphone = new fm.audio.AndroidCapturer(app);
        microphone.setDesiredClockRate(48000);
        microphone.setDesiredChannels(1);
        fm.audio.AndroidRenderer speaker = new fm.audio.AndroidRenderer();
        // The capture thread may deliver chunks before the speaker knows the format, so the
        // delegate waits until the speaker has been initialized.
        CountDownLatch speakerReady = new CountDownLatch(1);
        microphone.start(buffer -> {
            try {
                speakerReady.await();
            } catch (InterruptedException ex) {
                return;
            }
            speaker.render(buffer);
        });
        // The format is read only after start, because the capturer may have fallen back from the
        // desired rate or channel count.
        speaker.setClockRate(microphone.getClockRate());
        speaker.setChannels(microphone.getChannels());
        speaker.initialize();
        speakerReady.countDown();

        // Front camera to the OpenGL renderer.
        TextureView cameraView = new TextureView(app);
        fm.video.AndroidCapturer camera = new fm.video.AndroidCapturer(app, Scale.Contain, cameraView);
        camera.setDesiredDeviceNumber(camera.getFrontDeviceNumber());
        camera.setDesiredWidth(640);
        camera.setDesiredHeight(480);
        camera.setDesiredFrameRate(30);
        AndroidOpenGLRenderer renderer = new AndroidOpenGLRenderer(app, Scale.Contain);
        FrameLayout container = (FrameLayout)renderer.getControl();
        // The renderer sizes its GL view within this 1280x720 area when the main looper runs.
        container.layout(0, 0, 1280, 720);
        AtomicInteger framesRendered = new AtomicInteger();
        camera.initialize();
        camera.start(buffer -> {
            renderer.render(buffer);
            framesRendered.incrementAndGet();
        });

        for (int i = 1; i <= 5; i++) {
            int pushed = i;
            // Each pushed frame carries its number, so the bars move and the throttle sees a new
            // frame.
            shadowOf(camera.getCamera()).invokePreviewCallback(testPattern(640, 480, i));
            waitFor(() -> framesRendered.get() == pushed);
            // Moves the main looper's clock 34 ms, past the 33.3 ms a frame lasts at 30 fps, so
            // the capturer does not drop the next push.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34));
        }
        // At 48 kHz mono this is 1 * 48000 * 1 * 2 = 96000 bytes of 16-bit samples.
        int toneBytes = TONE_SECONDS * microphone.getClockRate() * microphone.getChannels() * 2;
        waitFor(() -> bytesPlayed.get() >= toneBytes);

        // The GL view is the container's first child; its margins and size are the Contain frame.
        FrameLayout.LayoutParams glView = (FrameLayout.LayoutParams)container.getChildAt(0).getLayoutParams();
        System.out.println("Cameras: " + String.join(", ", camera.getDeviceNames()));
        System.out.println("Audio: " + microphone.getLabel() + ", " + microphone.getClockRate() + " Hz, " + microphone.getChannels() + " channel(s)");
        System.out.println("Audio played: " + bytesPlayed.get() + " bytes");
        System.out.println("Video: " + framesRendered.get() + " frames rendered from the " + camera.getDeviceNames()[camera.getDeviceNumber()]);
        System.out.println("GL view: " + glView.width + "x" + glView.height + " at (" + glView.leftMargin + ", " + glView.topMargin + ") in 1280x720");

        // The camera is stopped before the renderer is destroyed, and the microphone is stopped
        // before the speaker, so neither delegate renders into a destroyed target.
        camera.stop();
        camera.destroy();
        renderer.destroy();
        microphone.stop();
        speaker.destroy();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A microphone that hears a 440 Hz tone for TONE_SECONDS, in real time, then silence. */
    private static ShadowAudioRecord.AudioRecordSource tone(AudioRecord record) {
        int rate = record.getSampleRate();
        int channels = record.getChannelCount();
        // A one-element array so the anonymous source can keep counting frames across reads.
        int[] frame = new int[1];
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Capped at the frames still left in the tone; once it ends, frames is 0 and every
                // read returns 0 bytes. Example: 9600 bytes of mono ask for 4800 frames.
                int frames = Math.min(size / (2 * channels), TONE_SECONDS * rate - frame[0]);
                try {
                    // Sleeps for as long as the samples last, 100 ms for the 4800 frames at 48
                    // kHz, and at least 10 ms so silent reads do not spin.
                    Thread.sleep(Math.max(10, frames * 1000L / rate));
                } catch (InterruptedException ex) {
                    return 0;
                }
                for (int i = 0; i < frames; i++, frame[0]++) {
                    short sample = (short)(8000 * Math.sin(2 * Math.PI * 440 * frame[0] / rate));
                    for (int c = 0; c < channels; c++) {
                        int at = offset + (i * channels + c) * 2;
                        // Little-endian 16-bit: the low byte comes first, and every channel gets
                        // the same sample.
                        data[at] = (byte)sample;
                        data[at + 1] = (byte)(sample >> 8);
                    }
                }
                return frames * channels * 2;
            }
        };
    }

    /** NV21 with vertical grey bars that move with the frame number, and no colour. */
    private static byte[] testPattern(int width, int height, int number) {
        // NV21 needs one Y byte per pixel plus half as many V/U bytes: 640 * 480 * 3 / 2 = 460800.
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bars 80 pixels wide cycle through 8 grey levels 32 apart and shift by one level
                // per frame number.
                data[y * width + x] = (byte)(((x / 80 + number) % 8) * 32);
            }
        }
        // Sets every V/U byte to 128, the neutral chroma value, so the image has no colour.
        Arrays.fill(data, width * height, data.length, (byte)128);
        return data;
    }

    /** Runs the main looper, where the renderer lays out its view, until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A real-time limit of 10 seconds, so a stalled pipeline fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out.");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
