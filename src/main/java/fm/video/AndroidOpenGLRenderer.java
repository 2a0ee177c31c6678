package fm.video;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Hosts the OpenGL view in a FrameLayout; with Contain, the view is sized and offset inside the
 * container to keep the frame's aspect ratio.
 */
public class AndroidOpenGLRenderer {

	private Scale _scale;
	private AndroidOpenGLView _glView;
	private FrameLayout _glViewContainer;
	int lastContainerWidth = 0;
	int lastContainerHeight = 0;
	int lastFrameWidth = 0;
	int lastFrameHeight = 0;
	
	public AndroidOpenGLRenderer(Context applicationContext, Scale scale) {

		try {
			
			// Create the user interface controls used by the renderer.
			this._scale = scale;
			this._glView = new AndroidOpenGLView(applicationContext.getApplicationContext(), scale);
			
			// Create the FrameLayout and add the OpenGL view to it.
			// The FrameLayout will use any space that the OpenGL view does not use to maintain the scale.
			// The scale is maintained manually by setting the layout params.
			this._glViewContainer = new FrameLayout(applicationContext.getApplicationContext());
			// Starts at 0x0; render sets the real size once frame and container dimensions are
			// known.
			this._glViewContainer.addView(this._glView, new FrameLayout.LayoutParams(0, 0));
			
		} catch (Exception ex) {
			Log.e("fm.android.video", "Could not create OpenGL render provider.", ex);
			ex.printStackTrace();
		}
	}

	public void initialize() {

	}
	
	public void render(Buffer buffer) {

    	// If the scale is contain, ensure the view layout params are set correctly.
		// We have to do this in the render code because we need the actual frame 
		// dimensions before we can calculate the scaled area.
		if (this._scale == Scale.Contain) {

			int containerWidth = this._glViewContainer.getWidth();
			int containerHeight = this._glViewContainer.getHeight();
			int frameWidth = buffer.getWidth();
			int frameHeight = buffer.getHeight();
			
			// An unlaid-out container reports 0, so layout is skipped until all sizes are
			// positive. It is also skipped unless a size changed.
			if ((containerWidth > 0) && 
				(containerHeight > 0) && 
				(frameWidth > 0) && 
				(frameHeight > 0) && 
				((containerWidth != this.lastContainerWidth) || 
				 (containerHeight != this.lastContainerHeight) ||
				 (frameWidth != this.lastFrameWidth) || 
				 (frameHeight != this.lastFrameHeight))) {
				
				this.lastContainerWidth = containerWidth;
				this.lastContainerHeight = containerHeight;
				this.lastFrameWidth = frameWidth;
				this.lastFrameHeight = frameHeight;
				
				// Calculate the scaled frame.
				final Rect r = Scale.getScaledFrame(this._scale, containerWidth, containerHeight, frameWidth, frameHeight);
				
				// Set the layout parameters on the OpenGL view, through a copy, since the view's
				// own may only change on the UI thread.
				final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((FrameLayout.LayoutParams)this._glView.getLayoutParams());
				lp.width = r.width();
				lp.height = r.height();
				lp.leftMargin = r.left;
				lp.topMargin = r.top;
				
				try {
					// Render is called off the UI thread; forceSync blocks it until the new layout
					// params are applied.
					AndroidOpenGLRenderer.runOnUIThread(true, new Runnable() {

						@Override
						public void run() {
							_glView.setLayoutParams(lp);
						}});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
       	}
     
       	// Render the frame in the OpenGL view.
       	this._glView.render(buffer);
	}

	public void destroy() {

	}
	
	public Object getControl() {
		return this._glViewContainer;
	}

	/**
	 * Runs inline on the main thread, otherwise posts to it. An exception from runnable is
	 * rethrown only when the call waited for it; a fire-and-forget post drops it.
	 */
	public static void runOnUIThread(final boolean forceSync, final Runnable runnable) throws Exception {

		// Any UI access on Android must be on the main thread.
		// So, if we are on the UI thread already, just execute the code.
		// Otherwise, queue the code to run on the UI thread, waiting for it if forceSync is set.
		
		// Allocate object used to wait for the UI thread.
		final Object block = new Object();
		final boolean[] done = new boolean[1];

		// Create the runnable to run on the UI thread.
		RunnableWithException wrapper = new RunnableWithException() {

			private Exception exception;
			
			@Override
			public Exception getException() {
				return this.exception;
			}
			
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Exception ex) {
					this.exception = ex;
				}
				if (forceSync) {
					synchronized (block) {
						done[0] = true;
						block.notify();
					}
				}
			}
		};
		
		boolean ranSynchronously = forceSync;
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper.getThread() == Thread.currentThread()) {
			wrapper.run();
			ranSynchronously = true;
		} else {
			// Posting while holding block means the UI thread cannot notify until wait has
			// released the lock, so the notify cannot be missed.
			synchronized (block) {
				Handler handler = new Handler(mainLooper);
				handler.post(wrapper);
				// Waits until the runnable has run, whatever wakes the wait.
				while (forceSync && !done[0]) {
					try {
						block.wait();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}			
		}
		
		// If required, synchronously check for any exceptions.
		if (ranSynchronously) {
			Exception ex = wrapper.getException();
			if (ex != null)
				throw ex;
		}
	}
	
	interface RunnableWithException extends Runnable
	{
		Exception getException();
	}

}
