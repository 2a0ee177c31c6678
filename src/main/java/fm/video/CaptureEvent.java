/*
 * Callback through which the video capturer hands each frame to its caller.
 */
package fm.video;

/**
 * Implemented by the caller of AndroidCapturer.start to receive each captured frame.
 */
public interface CaptureEvent {

	void onBufferCaptured(Buffer buffer);
}
