/*
 * Tests the audio capturer against Robolectric's AudioRecord shadow. setUp installs a source that
 * returns 1000 counting bytes every 100 ms. Each test grants permission, builds a capturer with a
 * desired format and starts it with a delegate that queues copies of the counted bytes. The tests
 * then check the permission check, delivery in order, that stop joins the capture thread, the read
 * size, the format fallback and the logged audio effects.
 */
package fm.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.audiofx.AudioEffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidCapturerTest {

    private Application app;
    private AndroidCapturer capturer;
    /**
     * Holds copies of only the counted bytes, so the queued chunks do not depend on the array
     * after the delegate returns.
     */
    private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    /**
     * Keeps counting across reads, so the second chunk must start where the first ended, at
     * (byte)1000.
     */
    private byte next;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The microphone hands out 1000 bytes a read, counting up, ten reads a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return 0;
                }
                for (int i = 0; i < 1000; i++) {
                    data[offset + i] = next++;
                }
                return 1000;
            }
        });
    }

    @After
    public void tearDown() {
        if (capturer != null) {
            // Stops any capturer a test left running, so its thread does not outlive the test.
            capturer.stop();
        }
    }

    private AndroidCapturer newCapturer(int clockRate, int channels) throws Exception {
        // Granted before construction, because the constructor checks the permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        capturer = new AndroidCapturer(app);
        capturer.setDesiredClockRate(clockRate);
        capturer.setDesiredChannels(channels);
        return capturer;
    }

    private AndroidCapturer startCapturer(int clockRate, int channels) throws Exception {
        newCapturer(clockRate, channels);
        assertTrue(capturer.start(buffer -> chunks.add(Arrays.copyOfRange(buffer.getData(), buffer.getIndex(), buffer.getIndex() + buffer.getLength()))));
        return capturer;
    }

    @Test
    public void refusesWithoutRecordAudioPermission() {
        // No permission was granted in this test, so construction must throw, naming the
        // permission.
        try {
            new AndroidCapturer(app);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().contains("android.permission.RECORD_AUDIO"));
        }
    }

    @Test
    public void handsEachReadToTheDelegateUntilStopped() throws Exception {
        startCapturer(16000, 1);
        assertEquals(16000, capturer.getClockRate());
        assertEquals(1, capturer.getChannels());
        assertEquals("Android Microphone (Voice Communication)", capturer.getDeviceNames()[0]);

        byte[] first = chunks.poll(5, TimeUnit.SECONDS);
        byte[] second = chunks.poll(5, TimeUnit.SECONDS);
        assertEquals(1000, first.length);
        assertEquals(0, first[0]);
        assertEquals((byte)999, first[999]);
        assertEquals((byte)1000, second[0]);

        capturer.stop();
        capturer = null;
        // Lets any read still in flight finish. The queue is then cleared, and nothing may arrive
        // after that.
        Thread.sleep(300);
        chunks.clear();
        assertNull(chunks.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopEndsTheCaptureThreadBeforeItReturns() throws Exception {
        BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
        // A slow delegate: the thread is still in it when stop is called.
        assertTrue(newCapturer(16000, 1).start(buffer -> {
            threads.add(Thread.currentThread());
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                return;
            }
        }));
        // Waits until the capture thread is inside the slow delegate, so stop has to wait for it.
        Thread first = threads.poll(5, TimeUnit.SECONDS);
        capturer.stop();
        assertFalse(first.isAlive());
    }

    @Test
    public void readsHundredMillisecondChunksNoSmallerThanTheRecordBuffer() throws Exception {
        int[] sizes = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Records the size the capturer asked for and returns 0 bytes, so no chunks are
                // delivered.
                sizes[0] = size;
                return 0;
            }
        });
        // 100 ms of 48 kHz stereo is 19200 bytes; the record's buffer here is 250 ms of mono,
        // 24000 bytes.
        startCapturer(48000, 2);
        // Gives the capture thread time to make at least one read.
        Thread.sleep(200);
        assertEquals(24000, sizes[0]);
    }

    @Test
    public void fallsBackToTheFirstFormatThatOpens() throws Exception {
        // No record opens at 2 Hz: 48 kHz with the desired channel count comes next.
        startCapturer(2, 1);
        // The desired channel count is kept even though the rate falls back.
        assertEquals(48000, capturer.getClockRate());
        assertEquals(1, capturer.getChannels());
    }

    @Test
    public void enablesTheRequestedEffects() throws Exception {
        // Registers all three pre-processing effects, so each is available.
        for (UUID type : new UUID[] { AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS }) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "effect", "test"));
        }
        // The noise suppressor is turned off while the other two effects keep their defaults.
        newCapturer(16000, 1).setUseNoiseSuppressor(false);
        capturer.start(buffer -> { });

        List<String> messages = new ArrayList<>();
        // The capturer reports each effect's state through log messages under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fm.android.audio")) {
            messages.add(item.msg);
        }
        assertTrue(messages.contains("Acoustic echo canceler is active."));
        assertTrue(messages.contains("Automatic gain control is active."));
        // Available, but not requested.
        assertTrue(messages.contains("Noise suppressor is not available."));
    }
}
