/*
 * Captures 16-bit PCM audio from the Android microphone and passes it in chunks to a CaptureEvent
 * delegate on a dedicated reader thread. Static defaults seed each new instance's audio source and
 * effect flags in the constructor, and instance setters can change them before start. start tries
 * pairs of clock rate and channel count in turn, and startInternal either throws or builds and
 * starts an AudioRecord, attaches the optional echo, gain and noise effects, and launches the
 * reader thread. stop clears the shared threadActive flag, joins the thread, then stops and
 * releases the record and the effects.
 */
package fm.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.Locale;

public class AndroidCapturer {

    /**
     * Chosen by SDK level in the static block below, and copied into each instance by the
     * constructor.
     */
    private static int defaultAudioSource;
    private static boolean defaultUseAcousticEchoCanceler = true;
    private static boolean defaultUseAutomaticGainControl = true;
    private static boolean defaultUseNoiseSuppressor = true;

    private int audioSource;
    private boolean useAcousticEchoCanceler;
    private boolean useAutomaticGainControl;
    private boolean useNoiseSuppressor;

    private Thread thread = null;
    /**
     * Volatile because stop writes it on one thread while the reader loop reads it on another;
     * startInternal sets it back to true before each new thread.
     */
    private volatile boolean threadActive = true;

    /**
     * Shared by startInternal, the reader thread and stop; null when no capture is running.
     */
    private AudioRecord audioRecord = null;

    private AcousticEchoCanceler acousticEchoCanceler = null;
    private AutomaticGainControl automaticGainControl = null;
    private NoiseSuppressor noiseSuppressor = null;

    /**
     * Desired values are only the first candidates that start tries, and stay 0 if never set; the
     * device number is stored but not used when choosing a format.
     */
    private int _desiredClockRate;
    private int _desiredChannels;
    private int _desiredDeviceNumber;
    /**
     * Actual format, written only after a record starts recording; the device number is always set
     * to 0.
     */
    private int _clockRate;
    private int _channels;
    private int _deviceNumber;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            defaultAudioSource = MediaRecorder.AudioSource.MIC;
        } else {
            defaultAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
    }

    /**
     * A null context skips the permission check entirely; otherwise a missing RECORD_AUDIO grant
     * throws before any field is set.
     */
    public AndroidCapturer(Context context) throws Exception {

        if (context != null) {
            int hasRecordPermission = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);

            if (hasRecordPermission != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("Audio capture permission has not been granted. Please add android.permission.RECORD_AUDIO to your application manifest.");
            }
        }

        // Copies the current static defaults, so later changes to the defaults do not affect this
        // instance.
        setAudioSource(getDefaultAudioSource());
        setUseAcousticEchoCanceler(getDefaultUseAcousticEchoCanceler());
        setUseAutomaticGainControl(getDefaultUseAutomaticGainControl());
        setUseNoiseSuppressor(getDefaultUseNoiseSuppressor());
    }

    public static int getDefaultAudioSource() {
        return defaultAudioSource;
    }

    public static void setDefaultAudioSource(int value) {
        defaultAudioSource = value;
    }

    public static boolean getDefaultUseAcousticEchoCanceler() {
        return defaultUseAcousticEchoCanceler;
    }

    public static void setDefaultUseAcousticEchoCanceler(boolean value) {
        defaultUseAcousticEchoCanceler = value;
    }

    public static boolean getDefaultUseAutomaticGainControl() {
        return defaultUseAutomaticGainControl;
    }

    public static void setDefaultUseAutomaticGainControl(boolean value) {
        defaultUseAutomaticGainControl = value;
    }

    public static boolean getDefaultUseNoiseSuppressor() {
        return defaultUseNoiseSuppressor;
    }

    public static void setDefaultUseNoiseSuppressor(boolean value) {
        defaultUseNoiseSuppressor = value;
    }

    public int getAudioSource() {
        return this.audioSource;
    }

    public void setAudioSource(int value) {
        this.audioSource = value;
    }

    public boolean getUseAcousticEchoCanceler() {
        return this.useAcousticEchoCanceler;
    }

    public void setUseAcousticEchoCanceler(boolean value) {
        this.useAcousticEchoCanceler = value;
    }

    public boolean getUseAutomaticGainControl() {
        return this.useAutomaticGainControl;
    }

    public void setUseAutomaticGainControl(boolean value) {
        this.useAutomaticGainControl = value;
    }

    public boolean getUseNoiseSuppressor() {
        return this.useNoiseSuppressor;
    }

    public void setUseNoiseSuppressor(boolean value) {
        this.useNoiseSuppressor = value;
    }

    public int getDesiredClockRate() {
        return _desiredClockRate;
    }

    public int getDesiredChannels() {
        return _desiredChannels;
    }

    public int getDesiredDeviceNumber() {
        return _desiredDeviceNumber;
    }

    public int getDeviceNumber() {
        return _deviceNumber;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public int getChannels() {
        return _channels;
    }

    public void setDesiredClockRate(int clockRate) {
        _desiredClockRate = clockRate;
    }

    public void setDesiredChannels(int channels) {
        _desiredChannels = channels;
    }

    public void setDesiredDeviceNumber(int number) {
        _desiredDeviceNumber = number;
    }

    public void initialize() {
    }

    public void destroy() {
    }

    /**
     * Always returns true on the first pair that starts, or false after all fifteen pairs fail.
     * Rates are the outer loop: with desired 48000 Hz and 1 channel the order is (48000,1),
     * (48000,2), (48000,1), then (48000,1) again from the fixed list, and so on, because a desired
     * value that equals a fixed candidate is tried twice.
     */
    public boolean start(final CaptureEvent delegate) {
        // Try different formats
        int[] possibleClockRates = {
            getDesiredClockRate(),
            48000,
            44100,
            16000,
            8000
        };

        int[] possibleChannels = {
            getDesiredChannels(),
            2,
            1
        };

        for (int clockRate : possibleClockRates) {
            for (int channels : possibleChannels) {
                try {
                    // Any exception, including one from the AudioRecord constructor or
                    // startRecording, is logged and the next pair is tried.
                    startInternal(clockRate, channels, delegate);

                    Log.i("fm.android.audio", String.format(Locale.getDefault(), "Audio capture: %dHz, %d channels", clockRate, channels));

                    return true;
                } catch(Exception ex) {
                    Log.e("fm.android.audio", String.format(Locale.getDefault(), "Audio capture format not supported: %dHz, %d channels", clockRate, channels));
                }
            }
        }

        return false;
    }

    private boolean startInternal(final int clockRate, final int channels, final CaptureEvent delegate) throws Exception {

        // Any count other than 1 is treated as stereo, while the original count still sizes the
        // read chunks.
        final int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        // 16-bit PCM
        final int minBufferSize = AudioRecord.getMinBufferSize(clockRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        // A zero size throws so that start moves on to the next format.
        if (minBufferSize == 0) {
            throw new Exception("Audio capture min buffer size must be greater than 0.");
        }

        // The minimum buffer size is also the floor for the reader's chunk size.
        audioRecord = new AudioRecord(
            getAudioSource(),
            clockRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize
        );

        // Effects are attached only on Jelly Bean and later; each one sits in its own try block,
        // so a failing effect never stops the others or the capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Apply Android Effects
            try {
                // Both the instance flag and platform availability are required; the "not
                // available" message is also logged when the flag is simply off.
                if (getUseAcousticEchoCanceler() && AcousticEchoCanceler.isAvailable()) {
                    // Bound to this record's session id, so the effect applies only to this
                    // capture.
                    acousticEchoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());

                    if (acousticEchoCanceler != null) {
                        // Enables the effect if needed, then reads the state again because
                        // setEnabled may not take effect.
                        if (!acousticEchoCanceler.getEnabled()) {
                            acousticEchoCanceler.setEnabled(true);
                        }

                        if (acousticEchoCanceler.getEnabled()) {
                            Log.i("fm.android.audio", "Acoustic echo canceler is active.");
                        } else {
                            Log.w("fm.android.audio", "Acoustic echo canceler was created, but could not be enabled.");
                        }
                    } else {
                        Log.w("fm.android.audio", "Acoustic echo canceler is available, but could not be created.");
                    }
                } else {
                    Log.i("fm.android.audio", "Acoustic echo canceler is not available.");
                }
            } catch (Exception ex) {
                Log.e("fm.android.audio", "Acoustic echo canceler could not be enabled.", ex);
            }
            try {
                // Same create, enable and verify steps as the echo canceler.
                if (getUseAutomaticGainControl() && AutomaticGainControl.isAvailable()) {
                    automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());

                    if (automaticGainControl != null) {
                        if (!automaticGainControl.getEnabled()) {
                            automaticGainControl.setEnabled(true);
                        }

                        if (automaticGainControl.getEnabled()) {
                            Log.i("fm.android.audio", "Automatic gain control is active.");
                        } else {
                            Log.w("fm.android.audio", "Automatic gain control was created, but could not be enabled.");
                        }
                    } else {
                        Log.w("fm.android.audio", "Automatic gain control is available, but could not be created.");
                    }
                } else {
                    Log.i("fm.android.audio", "Automatic gain control is not available.");
                }
            } catch (Exception ex) {
                Log.e("fm.android.audio", "Automatic gain control could not be enabled.", ex);
            }
            try {
                // Same create, enable and verify steps as the echo canceler.
                if (getUseNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());

                    if (noiseSuppressor != null) {
                        if (!noiseSuppressor.getEnabled()) {
                            noiseSuppressor.setEnabled(true);
                        }

                        if (noiseSuppressor.getEnabled()) {
                            Log.i("fm.android.audio", "Noise suppressor is active.");
                        } else {
                            Log.w("fm.android.audio", "Noise suppressor was created, but could not be enabled.");
                        }
                    } else {
                        Log.w("fm.android.audio", "Noise suppressor is available, but could not be created.");
                    }
                } else {
                    Log.i("fm.android.audio", "Noise suppressor is not available.");
                }
            } catch (Exception ex) {
                Log.e("fm.android.audio", "Noise suppressor could not be enabled.", ex);
            }
        }

        // Recording must be running before the reader thread starts calling read. A record that
        // cannot start is released before the next format is tried.
        try {
            audioRecord.startRecording();
        } catch (Exception ex) {
            audioRecord.release();
            audioRecord = null;
            throw ex;
        }

        // Reached only once recording has started, so these fields always describe a working
        // format.
        this._clockRate = clockRate;
        this._channels = channels;
        this._deviceNumber = 0;

        // The runnable captures clockRate, channels, minBufferSize and delegate from this attempt.
        thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Raised on the reader thread itself, since thread priority is set on the calling
                // thread.
                if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                }

                final float audioLength = 0.1f; // 100ms
                final float sampleLength = 16f / 8f; // 16-bit

                // Bytes for 100 ms: stereo at 48000 Hz gives 2 × 48000 × 0.1 × 2 = 19200 bytes;
                // mono at 8000 Hz gives 1600, raised to minBufferSize when that is larger.
                int byteArrayLength = (int)(channels * clockRate * audioLength * sampleLength);

                if (byteArrayLength < minBufferSize) {
                    byteArrayLength = minBufferSize;
                }

                Log.d("fm.android.audio", String.format(Locale.getDefault(), "Capturing audio in %d byte chunks.", byteArrayLength));

                // The same array is handed to every Buffer, and the next read writes into it
                // again.
                byte[] data = new byte[byteArrayLength];

                // read blocks, so after stop clears the flag the loop ends only once the current
                // read returns.
                while (threadActive) {

                    int length = audioRecord.read(data, 0, byteArrayLength);

                    // Zero or negative results, such as error codes, are skipped and the loop
                    // keeps reading.
                    if (length > 0) {
                        try {
                            // An exception from the delegate is logged and capture carries on with
                            // the next chunk.
                            final Buffer buffer = new Buffer();

                            buffer.setData(data);
                            buffer.setIndex(0);
                            buffer.setLength(length);

                            delegate.onBufferCaptured(buffer);
                        } catch (Exception ex) {
                            Log.e("fm.android.audio", "Could not resample/convert captured Android audio.", ex);
                        }
                    }
                }
            }
        });

        // Set before start so that a flag cleared by an earlier stop cannot end the new thread at
        // once.
        threadActive = true;
        thread.start();

        return true;
    }

    /**
     * With no thread or record, those steps are skipped and only the effects are checked.
     */
    public void stop() {

        // Clearing the flag ends the loop once the current read returns. The thread is joined,
        // unless stop runs on it, before the record is stopped and released, so a later start
        // never shares its record with an old thread.
        threadActive = false;

        // Joining the current thread would never return, so the join is skipped when stop runs on
        // the reader thread.
        if ((thread != null) && (thread != Thread.currentThread())) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                // After an interrupt, the record is still stopped and released below.
                Log.e("fm.android.audio", "Interrupted while waiting for the audio capture thread.", ex);
            }
        }

        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        // Releases whichever of the three effects were created; the fields are left as they are.
        for (AudioEffect effect : new AudioEffect[] {acousticEchoCanceler, automaticGainControl, noiseSuppressor}) {
            if (effect != null) {
                effect.release();
            }
        }
    }

    /**
     * Unknown sources show their numeric value, e.g. a source of 6 gives "Android Microphone (6)".
     */
    public String getLabel() {
        if (audioSource == MediaRecorder.AudioSource.MIC) {
            return "Android Microphone (Mic)";
        } else if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            return "Android Microphone (Voice Communication)";
        } else {
            return "Android Microphone (" + audioSource + ")";
        }
    }

    /**
     * Always returns a single entry, the label of the current audio source.
     */
    public String[] getDeviceNames() {
        return new String[] {getLabel()};
    }
}
