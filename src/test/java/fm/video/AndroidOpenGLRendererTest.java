/*
 * Robolectric tests for AndroidOpenGLRenderer. They check how it sizes and centres its GL view
 * inside the container from getControl under Scale.Contain, and that it keeps the layout when
 * sizes repeat. They also check how the static runOnUIThread runs a task inline, posts it, or
 * waits for it, and how a task's exception reaches the caller. Work queued for the main looper
 * only runs when a test idles that looper, so the cross-thread tests keep idling it until their
 * worker ends.
 */
package fm.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidOpenGLRendererTest {

	private AndroidOpenGLRenderer renderer;
	private FrameLayout container;

	@Before
	public void setUp() {
		renderer = new AndroidOpenGLRenderer(RuntimeEnvironment.getApplication(), Scale.Contain);
		container = (FrameLayout)renderer.getControl();
	}

	/**
	 * Builds a one-plane buffer of width*height*3/2 bytes with stride width, so 640x480 gives
	 * 460800 bytes.
	 */
	private static Buffer frame(int width, int height) {
		Plane plane = new Plane();
		plane.setData(new byte[width * height * 3 / 2]);
		plane.setLength(width * height * 3 / 2);
		plane.setStride(width);
		Buffer buffer = new Buffer();
		buffer.setWidth(width);
		buffer.setHeight(height);
		buffer.setPlanes(new Plane[] { plane });
		return buffer;
	}

	/**
	 * The tests expect the GL view to be the container's first child.
	 */
	private FrameLayout.LayoutParams glViewParams() {
		View glView = container.getChildAt(0);
		assertTrue(glView instanceof AndroidOpenGLView);
		return (FrameLayout.LayoutParams)glView.getLayoutParams();
	}

	private void assertGLView(int width, int height, int left, int top) {
		FrameLayout.LayoutParams lp = glViewParams();
		assertEquals(width, lp.width);
		assertEquals(height, lp.height);
		assertEquals(left, lp.leftMargin);
		assertEquals(top, lp.topMargin);
	}

	@Test
	public void sizesTheGLViewInsideItsContainer() throws Exception {
		container.layout(0, 0, 1000, 1000);
		renderer.render(frame(640, 480));
		// 640x480 into 1000x1000 scales by 1000/640 to 1000x750, and the top margin (1000-750)/2 =
		// 125 centres it.
		assertGLView(1000, 750, 0, 125);

		// A frame taller than the container fills its height instead, also when it comes from
		// another thread while the main looper runs.
		Thread thread = new Thread(() -> renderer.render(frame(480, 640)));
		thread.start();
		// The worker's render waits on work queued for the main thread, so idling here lets it
		// finish; join(10) bounds each pass.
		while (thread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			thread.join(10);
		}
		// The portrait frame is limited by height, giving 750x1000 with a left margin of 125.
		assertGLView(750, 1000, 125, 0);
	}

	@Test
	public void leavesAContainerThatIsNotLaidOutAlone() {
		renderer.render(frame(640, 480));
		// The container was never laid out, so the GL view keeps zero size and margins.
		assertGLView(0, 0, 0, 0);
	}

	@Test
	public void setsNoNewLayoutWhileTheSizesStay() {
		container.layout(0, 0, 1000, 1000);
		renderer.render(frame(640, 480));
		FrameLayout.LayoutParams lp = glViewParams();
		// Marks the params so the next render shows whether it replaced or rewrote them.
		lp.width = 1;

		renderer.render(frame(640, 480));
		assertSame(lp, glViewParams());
		assertEquals(1, lp.width);
	}

	@Test
	public void runsInlineOnTheMainThreadAndRethrows() {
		AtomicBoolean ran = new AtomicBoolean();
		try {
			// On the main thread without force, the task runs directly and its exception reaches
			// this caller.
			AndroidOpenGLRenderer.runOnUIThread(false, () -> {
				ran.set(true);
				throw new IllegalStateException("ui");
			});
			fail();
		} catch (Exception ex) {
			assertEquals("ui", ex.getMessage());
		}
		assertTrue(ran.get());
	}

	@Test
	public void waitsForTheMainThreadWhenForcedAndRethrows() throws Exception {
		AtomicReference<Exception> thrown = new AtomicReference<>();
		AtomicReference<Thread> ranOn = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			try {
				// With force, the worker blocks until the main thread has run the task, then
				// rethrows its exception.
				AndroidOpenGLRenderer.runOnUIThread(true, () -> {
					ranOn.set(Thread.currentThread());
					throw new IllegalStateException("ui");
				});
			} catch (Exception ex) {
				thrown.set(ex);
			}
		});
		thread.start();
		while (thread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			thread.join(10);
		}
		assertSame(Looper.getMainLooper().getThread(), ranOn.get());
		assertEquals("ui", thrown.get().getMessage());
	}

	@Test
	public void postsWithoutWaitingWhenNotForced() throws Exception {
		AtomicBoolean ran = new AtomicBoolean();
		Thread thread = new Thread(() -> {
			try {
				AndroidOpenGLRenderer.runOnUIThread(false, () -> ran.set(true));
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
		});
		thread.start();
		// The timed join shows the call returned without waiting, and the task stays unrun until
		// the looper is idled below.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertFalse(ran.get());

		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.get());
	}
}
