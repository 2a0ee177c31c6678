/*
 * Tests the audio renderer against Robolectric's AudioTrack shadow. A data listener collects every
 * byte written and the track it went to. A shadow with a playback head the test controls lets the
 * tests decide how many frames count as played, which is what the queue limit is measured against.
 */
package fm.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AndroidRendererTest {

    /** A speaker that plays only as far as the test lets it. */
    @Implements(AudioTrack.class)
    public static class ShadowSlowAudioTrack extends ShadowAudioTrack {
        /**
         * Static so the test can move the playback head between renders; setUp resets it to 0.
         */
        static int playedFrames;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            return playedFrames;
        }
    }

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private AudioTrack track;

    @Before
    public void setUp() {
        ShadowSlowAudioTrack.playedFrames = 0;
        // Keeps the track so tests can check its state after the renderer starts and destroys it.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            track = audioTrack;
            played.write(data, 0, data.length);
        });
    }

    private static AndroidRenderer renderer(int clockRate, int channels) {
        AndroidRenderer renderer = new AndroidRenderer();
        renderer.setClockRate(clockRate);
        renderer.setChannels(channels);
        renderer.initialize();
        return renderer;
    }

    /**
     * Index 0 with all bytes counted. At 16-bit mono, 1600 bytes are 800 frames.
     */
    private static Buffer buffer(int length) {
        Buffer buffer = new Buffer();
        buffer.setData(new byte[length]);
        buffer.setLength(length);
        return buffer;
    }

    @Test
    public void playsTheCountedBytesOfEachBuffer() {
        AndroidRenderer renderer = renderer(48000, 2);
        Buffer buffer = new Buffer();
        buffer.setData(new byte[] { 9, 9, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
        buffer.setIndex(2);
        buffer.setLength(8);
        renderer.render(buffer);

        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, played.toByteArray());
        // Rendering starts playback.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        renderer.destroy();
        // destroy releases the track.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    @Config(shadows = ShadowSlowAudioTrack.class)
    public void dropsBuffersPastTheQueueLimitUntilHalfIsLeft() {
        // 8 kHz mono with 250 ms of queue: at most 2000 frames, then down to 1000.
        AndroidRenderer renderer = renderer(8000, 1);
        for (int i = 0; i < 5; i++) {
            renderer.render(buffer(1600));
        }
        // 800, 1600 and 2400 frames were queued; the fourth and fifth found more than 2000 waiting.
        assertEquals(3 * 1600, played.size());

        // 2400 frames were written and 1399 played, leaving 1001 waiting, which is still above the
        // half of 1000, so this buffer is dropped.
        ShadowSlowAudioTrack.playedFrames = 1399;
        renderer.render(buffer(1600));
        assertEquals(3 * 1600, played.size());

        // With 1000 frames waiting, writing resumes. The next buffer then finds 3200 - 1400 = 1800
        // waiting, which is under the 2000 limit, so it is written too.
        ShadowSlowAudioTrack.playedFrames = 1400;
        renderer.render(buffer(1600));
        renderer.render(buffer(1600));
        assertEquals(5 * 1600, played.size());
    }
}
