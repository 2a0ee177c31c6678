/*
 * Plays 16-bit PCM buffers through a streaming AudioTrack and drops incoming buffers while too
 * much audio is queued. setClockRate and setChannels must be called before initialize, which
 * derives frame limits from maxQueueLengthMillis, then creates and starts the track. render
 * estimates the queue as frames written minus the playback head; once it passes the limit, buffers
 * are discarded until it drains to half the limit. destroy stops and releases the track.
 */
package fm.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.util.Locale;

public class AndroidRenderer {

    private static int defaultAudioStreamType = AudioManager.STREAM_MUSIC;
    private int audioStreamType;

    /**
     * Static and read only in initialize, so a change affects renderers initialized afterwards.
     */
    private static int maxQueueLengthMillis = 250;

    private AudioTrack audioTrack;

    private int _clockRate;
    private int _channels;

    /**
     * Bytes per sample; a frame holds one sample per channel.
     */
    private int sampleLength = 16 / 8; // 16-bit

    /**
     * Set in initialize: at 48000 Hz and 250 ms, maxFrames is 12000 and cutFrames is 6000; in
     * stereo maxBytes is 12000 × 2 × 2 = 48000.
     */
    private int maxFrames = 0;
    private int cutFrames = 0;
    private int maxBytes = 0;

    /**
     * True while buffers are being dropped; the gap between maxFrames and cutFrames keeps it from
     * switching on every call.
     */
    private boolean cutting = false;

    /**
     * Counts only frames actually written, so dropped buffers never raise the queue estimate.
     */
    private long writtenFrames = 0L;

    public static int getDefaultAudioStreamType() {
        return defaultAudioStreamType;
    }

    public static void setDefaultAudioStreamType(int value) {
        defaultAudioStreamType = value;
    }

    public int getAudioStreamType() {
        return this.audioStreamType;
    }

    public void setAudioStreamType(int value) {
        this.audioStreamType = value;
    }

    public AndroidRenderer() {
        setAudioStreamType(getDefaultAudioStreamType());
    }

    public static void setMaxQueueLengthMillis(int value) {
        maxQueueLengthMillis = value;
    }

    public static int getMaxQueueLengthMillis() {
        return maxQueueLengthMillis;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public int getChannels() {
        return _channels;
    }

    public void setClockRate(int clockRate) {
        _clockRate = clockRate;
    }

    public void setChannels(int channels) {
        _channels = channels;
    }

    public void initialize() {

        Log.i("fm.android.audio", String.format(Locale.getDefault(), "Audio render: %dHz, %d channels", getClockRate(), getChannels()));

        final float maxLengthSeconds = maxQueueLengthMillis / 1000f;

        maxFrames = (int)(getClockRate() * maxLengthSeconds);
        cutFrames = (int)((getClockRate() * maxLengthSeconds) / 2f);
        maxBytes = maxFrames * getChannels() * sampleLength;

        Log.d("fm.android.audio", String.format(Locale.getDefault(), "Audio render queue limits: %d max frames (%d bytes)", maxFrames, maxBytes));

        final int channelConfig = getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        final int bufferSize = AudioTrack.getMinBufferSize(
                getClockRate(),
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT
        );

        audioTrack = new AudioTrack(
                getAudioStreamType(),
                getClockRate(),
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
        );

        audioTrack.play();
    }

    /**
     * Raises the calling thread's priority, since priority applies to the thread that calls
     * render.
     */
    public void render(Buffer buffer) {

        if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        final int playbackHeadPosition = audioTrack.getPlaybackHeadPosition();
        // E.g. 20000 frames written with the head at 7000 gives 13000 queued frames.
        final long queuedFrameCount = this.writtenFrames - playbackHeadPosition;

        // Once dropping starts, it continues until the queue is at most cutFrames: with the limits
        // above, 12001 queued frames start dropping and writing resumes at 6000.
        if (this.cutting) {
            if (queuedFrameCount <= this.cutFrames) {
                this.cutting = false;
            }
        } else if (queuedFrameCount > this.maxFrames) {
            Log.d("fm.android.audio", String.format(Locale.getDefault(), "Audio render queue exceeded %d frames. Trimming to %d frames.", this.maxFrames, this.cutFrames));
            this.cutting = true;
        }

        if (!this.cutting) {
            audioTrack.write(buffer.getData(), buffer.getIndex(), buffer.getLength());

            // Frames from bytes: 3840 bytes in stereo are 3840 / (2 × 2) = 960 frames.
            this.writtenFrames += (buffer.getLength() / (this.sampleLength * getChannels()));
        }
    }

    /**
     * The null check covers a renderer whose initialize never ran.
     */
    public void destroy() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }
    }
}
