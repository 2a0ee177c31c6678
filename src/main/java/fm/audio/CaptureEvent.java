/*
 * Callback through which the audio capturer hands each chunk to its caller.
 */
package fm.audio;

/**
 * Implemented by the caller of AndroidCapturer.start to receive each captured chunk.
 */
public interface CaptureEvent {

    void onBufferCaptured(Buffer buffer);
}
