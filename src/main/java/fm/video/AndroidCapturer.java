/*
 * Captures camera frames through the legacy Android Camera API, limits them to a desired frame
 * rate, and hands each kept frame to a CaptureEvent delegate as a one-plane NV21 Buffer on a
 * dedicated worker thread. start picks a device and launches the worker. It then opens the camera,
 * applies the closest supported preview size and fps range, and installs a preview callback that
 * drops frames into a one-slot mailbox guarded by threadLock. The worker takes each frame, blanks
 * it when muted, stamps the current rotation, and raises the event. initialize should run before
 * start, or desiredFrameDuration stays 0 and every frame is kept; stop releases the camera and
 * then blocks until the worker has exited.
 */
package fm.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Locale;

public class AndroidCapturer {

	private int _desiredDeviceNumber;
	private int _desiredWidth;
	private int _desiredHeight;
	private int _desiredFrameRate;
	private int _deviceNumber;
	private boolean _isMuted;
	private boolean _isPreviewMuted;
	private String _label;
	private Camera camera = null;
	/**
	 * Minimum milliseconds between kept frames; it stays 0 until initialize, so the throttle lets
	 * every frame through.
	 */
	private float desiredFrameDuration = 0;
	/**
	 * elapsedRealtime of the last kept frame; -1 means no frame has been kept yet, so the next one
	 * always passes.
	 */
	private long lastTimestamp = -1;
	private int frameWidth;
	private int frameHeight;
    private Thread thread;
    /**
     * Loop condition of the worker; stopThread clears it to end the loop.
     */
    private boolean threadActive = false;
    // No worker runs until startThread.
    private boolean threadStopped = true;
    private Object threadLock = new Object();
    /**
     * One-slot mailbox filled by the preview callback and emptied by the worker; a newer frame
     * replaces one the worker has not taken yet, so late frames are dropped rather than queued.
     */
    private byte[] threadData = null;
    private AndroidPreview preview = null;
    /**
     * Rotation in degrees stamped on every outgoing buffer; setRotation writes it and the worker
     * reads it for each frame.
     */
    private int bufferRotate = 0;
    /**
     * Display rotation last applied; -1 makes the next setRotation recompute even if the display
     * has not changed.
     */
    private int lastRotation = -1;
    private Display defaultDisplay;
    private OrientationEventListener orientationEventListener;

	/**
	 * Fails if the CAMERA permission is missing. The orientation listener is only created here; it
	 * stays disabled until initialize enables it.
	 */
	public AndroidCapturer(Context applicationContext, Scale previewScale, TextureView cameraView) throws Exception {

		// Ensure permissions have been requested.
		if ((applicationContext != null) && (applicationContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
			throw new Exception("Video capture permission has not been granted. Please add android.permission.CAMERA to your application manifest.");
		
		// Hand the camera to the preview again whenever the camera view is attached.
		cameraView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(View v) {

				// True only between start and stop, so a re-attached view gets the live camera and
				// never a released one.
				if ((preview != null) && (camera != null))
					preview.setCamera(camera);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				
			}});
		
		// Create preview instance.
		preview = new AndroidPreview(applicationContext.getApplicationContext(), previewScale, cameraView);

		// Set up rotation listener.
		defaultDisplay = ((WindowManager)applicationContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// No camera is open yet, so this reads the info of device 0 and only rotates the preview;
		// start forces a recompute once a camera is open.
		setRotation(defaultDisplay);

		orientationEventListener = new OrientationEventListener(applicationContext.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Ignores the sensor angle and rereads the display rotation; setRotation returns
				// early unless that rotation changed, so frequent sensor events cost little.
				setRotation(defaultDisplay);
			}
		};

	}

	public Camera getCamera() {
		return this.camera;
	}
	
	public boolean getIsMuted() {
		return this._isMuted;
	}

	public boolean getIsPreviewMuted() {
		return this._isPreviewMuted;
	}

	public int getDesiredDeviceNumber() {
		return this._desiredDeviceNumber;
	}

	public int getDesiredWidth() {
		return this._desiredWidth;
	}

	public int getDesiredHeight() {
		return this._desiredHeight;
	}

	public int getDesiredFrameRate() {
		return this._desiredFrameRate;
	}

	public void setIsMuted(boolean isMuted) {
		this._isMuted = isMuted;
	}

	public void setIsPreviewMuted(boolean isPreviewMuted) {
		this._isPreviewMuted = isPreviewMuted;
	}

	public void setDesiredDeviceNumber(int desiredDeviceNumber) {
		this._desiredDeviceNumber = desiredDeviceNumber;
	}

	public void setDesiredWidth(int desiredWidth) {
		this._desiredWidth = desiredWidth;
	}

	public void setDesiredHeight(int desiredHeight) {
		this._desiredHeight = desiredHeight;
	}

	public void setDesiredFrameRate(int desiredFrameRate) {
		this._desiredFrameRate = desiredFrameRate;
	}

	public int getDeviceNumber() {
		return this._deviceNumber;
	}

	/**
	 * Names come only from facing, so two rear cameras both appear as "Rear Camera"; the array
	 * index is the device number.
	 */
	public String[] getDeviceNames() {

		int numberOfCameras = Camera.getNumberOfCameras();
		String[] names = new String[numberOfCameras];
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for (int deviceNumber = 0; deviceNumber < numberOfCameras; deviceNumber++) {
            Camera.getCameraInfo(deviceNumber, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				names[deviceNumber] = "Rear Camera";
			} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				names[deviceNumber] = "Front Camera";
			} else {
				names[deviceNumber] = "Camera";
			}
		}
		
		return names;
	}
	
	public String getLabel() {
		return this._label;
	}
	
	public Object getPreviewControl() {
		return preview.getControl();
	}

	public int getFrontDeviceNumber() {

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int deviceNumber = 0; deviceNumber < Camera.getNumberOfCameras(); deviceNumber++) {
            Camera.getCameraInfo(deviceNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            	return deviceNumber;
            }
		}
		
		// Same result as when device 0 is the front camera, so callers cannot tell "none found"
		// apart.
		return 0;
	}
	
	public int getRearDeviceNumber() {
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int deviceNumber = 0; deviceNumber < Camera.getNumberOfCameras(); deviceNumber++) {
            Camera.getCameraInfo(deviceNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            	return deviceNumber;
            }
		}
		
		return 0;
	}
	
	public void initialize() {

		// Float division: 30 fps gives 33.33 ms; a rate of 0 gives infinity, so only the first
		// frame would ever pass.
		this.desiredFrameDuration = 1000.0f / getDesiredFrameRate();

		// Check if the orientation event listener can be enabled.
		if (orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		} else {
			System.out.println("Orientation event listener cannot detect orientation changes!");
		}
	}
	
	public void destroy() {
		if (orientationEventListener != null) {
			orientationEventListener.disable();
		}
	}
	
	public boolean start(final CaptureEvent delegate) {

		// Get the camera device number.
		int cameraDeviceNumber = getCameraDeviceNumber();
		if (cameraDeviceNumber == -1)
			return false;
		
		// Start inter-thread communication.
		startThread(delegate);

		// Open the appropriate camera and set the parameters.
		this._deviceNumber = cameraDeviceNumber;
		this.camera = Camera.open(cameraDeviceNumber);
		Camera.Parameters parameters = this.camera.getParameters();
		parameters.setPreviewFormat(ImageFormat.NV21);

		// Get the matching preview size based on the desired size.
		Camera.Size matchingPreviewSize = null;
		int matchingPreviewDiff = -1;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// Sum of absolute width and height gaps; for a desired 640x480, 720x480 (gap 80) beats
			// 640x360 (gap 120), and a tie keeps the size listed first.
			int widthDiff = Math.abs(size.width - getDesiredWidth());
			int heightDiff = Math.abs(size.height - getDesiredHeight());
			int diff = widthDiff + heightDiff;
			if ((matchingPreviewDiff == -1) || (diff < matchingPreviewDiff)) {
				matchingPreviewSize = size;
				matchingPreviewDiff = diff;
			}
		}

		// Set the best matching size if we found one.
		if (matchingPreviewSize != null) {
			Log.i("fm.android.video", String.format(Locale.getDefault(), "Setting camera preview size - %dx%d", matchingPreviewSize.width, matchingPreviewSize.height));
			parameters.setPreviewSize(matchingPreviewSize.width, matchingPreviewSize.height);
		}

		// Set the closest frame rate range.
		int[] matchingFrameRateRange = null;
		int matchingFrameRateRangeDiff = -1;
		for (int[] range : parameters.getSupportedPreviewFpsRange()) {
			// Ranges are in fps times 1000; for a desired 30, [30000,30000] scores 0 and beats
			// [15000,30000] at 15000.
			int minDiff = Math.abs(range[0] - (getDesiredFrameRate() * 1000));
			int maxDiff = Math.abs(range[1] - (getDesiredFrameRate() * 1000));
			int diff = minDiff + maxDiff;
			if ((matchingFrameRateRangeDiff == -1) || (diff < matchingFrameRateRangeDiff)) {
				matchingFrameRateRange = range;
				matchingFrameRateRangeDiff = diff;
			}
		}
		if (matchingFrameRateRange != null) {
			Log.i("fm.android.video", String.format(Locale.getDefault(), "Setting camera FPS range - min %d, max %d", (int)(matchingFrameRateRange[0] / 1000.0f), (int)(matchingFrameRateRange[1] / 1000.0f)));
			parameters.setPreviewFpsRange(matchingFrameRateRange[0], matchingFrameRateRange[1]);
		}

		// Set the desired parameters.
		this.camera.setParameters(parameters);

		// Frames arrive in the preview size the camera was given, not always the desired one.
		this.frameWidth = parameters.getPreviewSize().width;
		this.frameHeight = parameters.getPreviewSize().height;

		// Set up a preview callback.
		this.camera.setPreviewCallback(new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {

			    // Get the timestamp and check the time since the last frame.
                long timestamp = SystemClock.elapsedRealtime();

				// Accept the first frame and any frame after the desired frame duration.
				if ((lastTimestamp == -1) || ((timestamp - lastTimestamp) >= desiredFrameDuration)) {

					lastTimestamp = timestamp;

                    // Copy frame to the thread.
                    synchronized (threadLock) {
                    	// The camera's own array is handed over by reference, and the worker may
                    	// overwrite it when muted.
                    	threadData = data;
                        // Wakes the worker if it is blocked in wait; if it is busy, it finds the
                        // slot full on its next pass.
                        threadLock.notify();
                    }
				}
			}});

		// Use the camera description as the label.
		_label = this.camera.toString();
		
		// Start preview.
		preview.setCamera(camera);
		
		// Force display rotation event.
		lastRotation = -1;
		// Resetting lastRotation makes setRotation apply orientation to the newly opened camera
		// even when the display has not turned.
		setRotation(defaultDisplay);
		
		return true;
	}

	public void stop() {

		// Stop preview.
		preview.setCamera(null);
		
		// Stop receiving frames in the callback.
		if (this.camera != null) {
			this.camera.setPreviewCallback(null);
			
			// Release the camera.
			this.camera.release();
			// Nulling the field stops the attach listener and setRotation from using the released
			// camera.
			this.camera = null;
		}

		// Shutdown the thread.
		stopThread();
	}
	
	/**
	 * Returns true when new orientations were applied and false when the display rotation is
	 * unchanged.
	 */
	public boolean setRotation(Display display) {

		// Get the current display rotation.
		int rotation = display.getRotation();
		if (rotation == lastRotation) {
			return false;
		}
		
		lastRotation = rotation;
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Before the first start, _deviceNumber is 0, so the info of device 0 is used.
		Camera.getCameraInfo(this._deviceNumber, cameraInfo);

		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		// Any other rotation value is treated as 0 degrees.
		default:
			break;
		}

		// If front camera, mirror.
		int orientation;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front example: sensor 270 and display 0 give buffer rotation 270, and the mirrored
			// display orientation (360-270)%360 = 90.
			orientation = (cameraInfo.orientation + degrees) % 360;
            bufferRotate = orientation;
			orientation = (360 - orientation) % 360;
		} else {
			// Back example: sensor 90 and display 270 give (90-270+360)%360 = 180; the +360 keeps
			// the value non-negative before the modulo.
			orientation = (cameraInfo.orientation - degrees + 360) % 360;
			bufferRotate = orientation;
		}

		// Set rotation on camera.
		if (camera != null)
			camera.setDisplayOrientation(orientation);
		
		// Set rotation on camera preview.
		if (preview != null)
			preview.setCameraRotation(orientation);

		return true;
	}
	
	private void startThread(final CaptureEvent delegate) {

		this.threadActive = true;
		this.threadStopped = false;

		this.thread = new Thread() {

			@Override
			public void run() {

				// Increase our priority.
                if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_MORE_FAVORABLE) {
                	Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                }

                // Process frames until the thread is stopped.
				byte[] data = null;
                // Each pass handles the frame taken on the previous pass and then waits for the
                // next one; data is null on the first pass, so nothing is sent.
                while (threadActive) {

                	// Process the frame.
                	if (data != null) {
	                	try {

	                		// Setup the plane.
		                	Plane plane = new Plane();
		                	plane.setData(data);
		                	plane.setLength(data.length);
		                	// The whole NV21 array goes out as one plane whose stride is the frame
		                	// width, the row length of the Y section.
		                	plane.setStride(frameWidth);

		                	// Setup the buffer.
		                	Buffer buffer = new Buffer();
		                	buffer.setWidth(frameWidth);
		                	buffer.setHeight(frameHeight);
		                	buffer.setPlanes(new Plane[] { plane });

		                	// Update preview muting.
		                	preview.setMuted(getIsPreviewMuted());

		                	// If the buffer is muted, send a black frame.
		                	if (getIsMuted()) {

		                		// YUV has 1.5 bytes per pixel; 1.0 for Y and 0.5 for UV.
                                // Therefore, 2/3 should be Y and 1/3 should be UV.
                                int ySize = (data.length * 2) / 3;
                                // For 640x480, a length of 460800 splits into ySize 307200 and
                                // uvSize 153600; Y=0 is black and chroma 128 is neutral, which
                                // gives a black frame.
                                int uvSize = data.length - ySize;
                                Arrays.fill(data, 0, ySize, (byte)0);
                                Arrays.fill(data, ySize, ySize + uvSize, (byte)128);
                            }

                            // Read for every frame, so the latest setRotation result applies
                            // without locking.
                            buffer.setRotate(bufferRotate);

		                	// Raise the event.
                            delegate.onBufferCaptured(buffer);

	                	} catch (Exception ex) {
	    		            // A failing frame or delegate is only logged, and the loop carries on
	    		            // with the next frame.
	    		            Log.e("fm.android.video", "Could not raise frame.", ex);
	    		        }
                	}

	                synchronized (threadLock) {
	                    // Waits only when the slot is empty. A wake from stopThread leaves data
	                    // null, and the loop then exits through threadActive.
	                    if (threadData == null) {
	                        try {
	                            threadLock.wait();
	                        } catch (Exception ex) {
	                            // DO NOTHING
	                        }
	                    }
	                    data = threadData;
	                    threadData = null;
	                }
                }
			
                // Lets stopThread stop waiting.
                threadStopped = true;
			}
		};
		thread.start();
	}
    
    /**
     * A desired number other than -1 is returned only if it is in range; otherwise the result is
     * 0. Example: with 2 cameras, a desired 5 gives 0. A desired -1 picks the first front camera,
     * or 0 if there is none.
     */
    private int getCameraDeviceNumber() {

		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		if (getDesiredDeviceNumber() != -1) {
			for (int deviceNumber = 0; deviceNumber < numberOfCameras; deviceNumber++) {
				if (deviceNumber == getDesiredDeviceNumber()) {
					return deviceNumber;
				}
			}
		} else {
			for (int deviceNumber = 0; deviceNumber < numberOfCameras; deviceNumber++) {
				Camera.getCameraInfo(deviceNumber, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return deviceNumber;
				}
			}
		}

		return 0;
	}
	
	private void stopThread() {

		this.threadActive = false;
		
		// Notify the threads.
		while (!this.threadStopped) {
            synchronized (this.threadLock) {
                this.threadLock.notify();
            }
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                // DO NOTHING
            }
		}
	}

}
