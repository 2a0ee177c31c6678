/*
 * Tests the video capturer against Robolectric's camera shadow, with a rear camera at 90 degrees
 * and a front camera at 270. Each test grants permission, builds and initializes a capturer asking
 * for 640x480, and pushes NV21 arrays through the camera's preview callback. Delivered frames are
 * read from a queue. The tests cover device naming and choice, the preview size and frame rate,
 * throttling against the system clock, black frames while muted, rotation, and the preview's
 * texture and transform.
 */
package fm.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AndroidCapturerTest {

	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	private Application app;
	private TextureView view;
	private AndroidCapturer capturer;
	/**
	 * Filled by the capturer's delegate; push polls it for up to 5 seconds.
	 */
	private final BlockingQueue<Buffer> frames = new LinkedBlockingQueue<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		view = new TextureView(app);
	}

	@After
	public void tearDown() {
		if (capturer != null) {
			capturer.stop();
			// Stop ends capture and destroy releases the rest; tests that stop and release on
			// their own set capturer to null to skip this.
			capturer.destroy();
		}
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private AndroidCapturer newCapturer(int deviceNumber, int frameRate) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		capturer = new AndroidCapturer(app, Scale.Contain, view);
		capturer.setDesiredDeviceNumber(deviceNumber);
		capturer.setDesiredWidth(WIDTH);
		capturer.setDesiredHeight(HEIGHT);
		capturer.setDesiredFrameRate(frameRate);
		// Called before start in every test, since start expects the capturer to be initialized.
		capturer.initialize();
		return capturer;
	}

	private AndroidCapturer startCapturer(int deviceNumber, int frameRate) throws Exception {
		newCapturer(deviceNumber, frameRate);
		assertTrue(capturer.start(frames::add));
		return capturer;
	}

	private byte[] frame(int value) {
		byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
		java.util.Arrays.fill(data, (byte)value);
		return data;
	}

	private Buffer push(byte[] data) throws InterruptedException {
		shadowOf(capturer.getCamera()).invokePreviewCallback(data);
		return frames.poll(5, TimeUnit.SECONDS);
	}

	private Display display() {
		return ((WindowManager)app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	@Test
	public void namesCamerasByFacing() throws Exception {
		// An unknown facing value gets the plain name "Camera".
		addCamera(2, 7, 0);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AndroidCapturer listing = new AndroidCapturer(app, Scale.Contain, view);

		assertArrayEquals(new String[] { "Rear Camera", "Front Camera", "Camera" }, listing.getDeviceNames());
		assertEquals(1, listing.getFrontDeviceNumber());
		assertEquals(0, listing.getRearDeviceNumber());
	}

	@Test
	public void refusesWithoutCameraPermission() {
		try {
			new AndroidCapturer(app, Scale.Contain, view);
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("android.permission.CAMERA"));
		}
	}

	@Test
	public void capturesFramesFromTheChosenCamera() throws Exception {
		// A desired device number of -1 ends with device 1, the front camera here.
		startCapturer(-1, 15);
		Camera.Parameters parameters = capturer.getCamera().getParameters();
		assertEquals(1, capturer.getDeviceNumber());
		assertEquals(640, parameters.getPreviewSize().width);
		assertEquals(480, parameters.getPreviewSize().height);
		int[] range = new int[2];
		parameters.getPreviewFpsRange(range);
		// The range is in thousandths of a frame per second, so a fixed 15 fps is 15000 to 15000.
		assertArrayEquals(new int[] { 15000, 15000 }, range);

		byte[] data = frame(7);
		Buffer buffer = push(data);
		assertEquals(WIDTH, buffer.getWidth());
		assertEquals(HEIGHT, buffer.getHeight());
		assertEquals(1, buffer.getPlanes().length);
		// The frame carries the callback's own array, not a copy.
		assertSame(data, buffer.getPlanes()[0].getData());
		assertEquals(data.length, buffer.getPlanes()[0].getLength());
		assertEquals(WIDTH, buffer.getPlanes()[0].getStride());
		// Front sensor at 270 with the display upright.
		assertEquals(270, buffer.getRotate());

		Camera camera = capturer.getCamera();
		capturer.stop();
		// Stopping releases the camera, not just its preview.
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
		capturer = null;
	}

	@Test
	public void describesFramesInThePreviewSizeTheCameraTook() throws Exception {
		// 352x288 is not offered: the closest is 320x240.
		newCapturer(0, 30).setDesiredWidth(352);
		capturer.setDesiredHeight(288);
		assertTrue(capturer.start(frames::add));

		// The pushed array is sized for the 320x240 preview that the camera actually took.
		Buffer buffer = push(new byte[320 * 240 * 3 / 2]);
		assertEquals(320, buffer.getWidth());
		assertEquals(240, buffer.getHeight());
		assertEquals(320, buffer.getPlanes()[0].getStride());
	}

	@Test
	public void stopReturnsWhenNeverStarted() throws Exception {
		// Stop runs on a daemon thread with a 5 second join, so a stop that hangs fails the test
		// without keeping the JVM alive.
		Thread stopping = new Thread(newCapturer(0, 30)::stop);
		// Cleared so tearDown does not stop this capturer again.
		capturer = null;
		stopping.setDaemon(true);
		stopping.start();
		stopping.join(5000);
		assertFalse(stopping.isAlive());
	}

	@Test
	public void opensTheDesiredCameraOnlyWhenItExists() throws Exception {
		startCapturer(0, 30);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		capturer.stop();

		startCapturer(1, 30);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		capturer.stop();

		// Device 5 does not exist, so the capturer opens camera 0.
		startCapturer(5, 30);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void passesAtMostOneFramePerFrameDuration() throws Exception {
		startCapturer(0, 30);
		assertEquals(frame(1)[0], push(frame(1)).getPlanes()[0].getData()[0]);

		// 33 ms is still inside the 33.3 ms of a frame at 30 fps.
		ShadowSystemClock.advanceBy(Duration.ofMillis(33));
		shadowOf(capturer.getCamera()).invokePreviewCallback(frame(2));
		// Frame 2 arrives 33 ms after frame 1 and is dropped.
		assertNull(frames.poll(200, TimeUnit.MILLISECONDS));

		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		// At 34 ms the frame duration has passed, so frame 3 is delivered.
		assertEquals(3, push(frame(3)).getPlanes()[0].getData()[0]);
	}

	@Test
	public void sendsBlackFramesWhileMuted() throws Exception {
		startCapturer(0, 30);
		// While muted, each frame arrives with Y bytes of 0 and V/U bytes of 128, which is black.
		capturer.setIsMuted(true);
		byte[] data = push(frame(7)).getPlanes()[0].getData();

		int ySize = WIDTH * HEIGHT;
		for (int i = 0; i < data.length; i++) {
			assertEquals(i < ySize ? 0 : (byte)128, data[i]);
		}
	}

	@Test
	public void turnsFramesByFacingAndDisplayRotation() throws Exception {
		// Rear sensor at 90: upright 90, display at 180 gives 270.
		startCapturer(0, 30);
		Camera rear = capturer.getCamera();
		assertEquals(90, push(frame(1)).getRotate());
		assertEquals(90, shadowOf(rear).getDisplayOrientation());
		// Returns false when the display's rotation has not changed.
		assertFalse(capturer.setRotation(display()));

		shadowOf(display()).setRotation(Surface.ROTATION_180);
		assertTrue(capturer.setRotation(display()));
		// Moves the clock a second on, so the next frame is not dropped by the throttle.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertEquals(270, push(frame(1)).getRotate());
		assertEquals(270, shadowOf(rear).getDisplayOrientation());
		capturer.stop();

		// Front sensor at 270 is mirrored: the display orientation runs the other way.
		for (int[] c : new int[][] { { Surface.ROTATION_0, 270, 90 }, { Surface.ROTATION_180, 90, 270 } }) {
			// The shadow camera keeps each display orientation as its sensor's: set it back.
			addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
			shadowOf(display()).setRotation(c[0]);
			startCapturer(1, 30);
			// With the front camera, display 0 gives frame 270 and display orientation 90, while
			// display 180 gives 90 and 270.
			assertEquals(c[1], push(frame(1)).getRotate());
			assertEquals(c[2], shadowOf(capturer.getCamera()).getDisplayOrientation());
			capturer.stop();
		}
		capturer = null;
	}

	@Test
	public void previewsOnTheTextureViewWithTheContainTransform() throws Exception {
		// The view needs a size before the preview starts, or no transform is applied.
		view.layout(0, 0, 1000, 1000);
		startCapturer(0, 30);
		Camera camera = capturer.getCamera();
		assertSame(view, capturer.getPreviewControl());
		// Without a texture, the preview does not start yet.
		assertFalse(shadowOf(camera).isPreviewing());

		// The rear camera turns its 640x480 preview a quarter, so it shows as 480x640.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 1000);
		assertTrue(shadowOf(camera).isPreviewing());
		Matrix expected = new Matrix();
		// Contain fits 480x640 into 1000x1000 as 750x1000, 125 pixels in from the left.
		expected.setScale(0.75f, 1f);
		expected.postTranslate(125, 0);
		assertEquals(expected, view.getTransform(null));

		// The texture goes and comes back: the preview follows it.
		view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
		assertFalse(shadowOf(camera).isPreviewing());
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 1000);
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void startsThePreviewAtOnceWhenTheTextureIsThere() throws Exception {
		newCapturer(0, 30);
		// The texture already exists when start is called, so the preview must begin without
		// another callback.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 1000);
		assertTrue(capturer.start(frames::add));
		assertTrue(shadowOf(capturer.getCamera()).isPreviewing());
	}

	@Test
	public void hidesThePreviewWhileItIsMuted() throws Exception {
		startCapturer(0, 30);
		capturer.setIsPreviewMuted(true);
		push(frame(1));
		// The visibility change is posted to the main looper and only lands once the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, view.getVisibility());

		capturer.setIsPreviewMuted(false);
		// Moves the clock on, so this frame is not dropped by the throttle.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		push(frame(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
