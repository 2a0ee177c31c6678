/*
 * Drives a camera's preview on a TextureView and keeps it in step with the texture's life. The
 * surface texture listener starts the preview when a texture becomes available and stops it when
 * the texture is destroyed, while setCamera swaps the camera and starts again. Under Contain,
 * updateTransform scales and shifts the view's content so the preview keeps its aspect ratio; it
 * runs when the preview starts, when the texture size changes and when the rotation changes.
 * Visibility changes and transforms are posted through AndroidOpenGLRenderer.runOnUIThread.
 */
package fm.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

/**
 * Shows the camera's preview on the caller's TextureView. Under Contain the image keeps its aspect
 * ratio inside the view.
 */
public class AndroidPreview {

	private Scale _scale;
	private TextureView _view;
	private Camera _camera;
	/**
	 * Null while the view has no texture; startPreview does nothing until both this and the camera
	 * are set.
	 */
	private SurfaceTexture _surfaceTexture;
	/**
	 * Decides whether the preview's width and height are swapped before fitting.
	 */
	private int _cameraRotation;
	/**
	 * The last requested state, used to skip calls that change nothing.
	 */
	private boolean _muted;

	public AndroidPreview(Context applicationContext, Scale scale, TextureView view) {

		this._scale = scale;
		this._view = view;
		// TextureView returns null here if its texture does not exist yet; the listener then
		// supplies it later.
		this._surfaceTexture = view.getSurfaceTexture();

		// The preview starts once the view has a texture to show it on.
		this._view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				_surfaceTexture = surfaceTexture;
				startPreview();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
				updateTransform();
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
				// Returning true lets the TextureView release the texture itself once the preview
				// has stopped.
				_surfaceTexture = null;
				stopPreview();
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
			}
		});
	}

	public Object getControl() {
		return this._view;
	}

	/**
	 * Stops the preview of the camera held so far and shows the given one as soon as the view has
	 * its texture; null only stops.
	 */
	public void setCamera(Camera camera) {
		// Stops the old camera's preview before replacing it, so that camera is not left drawing
		// into this texture.
		stopPreview();
		this._camera = camera;
		startPreview();
	}

	/**
	 * The display orientation, in degrees, that the camera's preview is shown at.
	 */
	public void setCameraRotation(int degrees) {
		this._cameraRotation = degrees;
		updateTransform();
	}

	/**
	 * Hides the view while muted; only a change is handed to the UI thread.
	 */
	public void setMuted(final boolean muted) {

		if (muted == this._muted) {
			return;
		}
		this._muted = muted;

		try {
			AndroidOpenGLRenderer.runOnUIThread(false, new Runnable() {

				@Override
				public void run() {
					_view.setVisibility(muted ? View.INVISIBLE : View.VISIBLE);
				}});
		} catch (Exception ex) {
			Log.e("fm.android.video", "Could not mute the camera preview.", ex);
		}
	}

	private void startPreview() {

		// The preview needs both a camera and a texture, so whichever of them arrives last starts
		// it.
		if ((this._camera == null) || (this._surfaceTexture == null)) {
			return;
		}

		try {
			this._camera.setPreviewTexture(this._surfaceTexture);
			this._camera.startPreview();
		} catch (Exception ex) {
			Log.e("fm.android.video", "Could not start the camera preview.", ex);
		}
		// Runs even if starting failed, so the transform matches the camera's preview size.
		updateTransform();
	}

	private void stopPreview() {

		// Stops without checking for a texture, because the texture may already be gone when this
		// runs.
		if (this._camera == null) {
			return;
		}

		try {
			this._camera.stopPreview();
		} catch (Exception ex) {
			Log.e("fm.android.video", "Could not stop the camera preview.", ex);
		}
	}

	/**
	 * The view stretches the image over its whole area; the transform shrinks it back to the
	 * Contain frame of the preview size, turned with the display orientation.
	 */
	private void updateTransform() {

		int viewWidth = this._view.getWidth();
		int viewHeight = this._view.getHeight();
		// Before layout the view's size is 0, which would give a zero divisor below; the
		// size-change callback applies the transform later.
		if ((this._scale != Scale.Contain) || (this._camera == null) || (viewWidth <= 0) || (viewHeight <= 0)) {
			return;
		}

		try {
			Camera.Size size = this._camera.getParameters().getPreviewSize();
			boolean turned = (this._cameraRotation == 90) || (this._cameraRotation == 270);
			// At 90 or 270 degrees the preview appears turned, so a 640x480 preview is fitted as
			// 480x640.
			int frameWidth = turned ? size.height : size.width;
			int frameHeight = turned ? size.width : size.height;

			Rect r = Scale.getScaledFrame(this._scale, viewWidth, viewHeight, frameWidth, frameHeight);
			final Matrix matrix = new Matrix();
			// Example: a 1000x1000 view with a 480x640 fit gives a Contain frame of 750x1000 at
			// left 125, so the scale is 0.75 by 1 with a translation of (125, 0).
			matrix.setScale((float)r.width() / viewWidth, (float)r.height() / viewHeight);
			matrix.postTranslate(r.left, r.top);
			AndroidOpenGLRenderer.runOnUIThread(false, new Runnable() {

				@Override
				public void run() {
					_view.setTransform(matrix);
				}});
		} catch (Exception ex) {
			Log.e("fm.android.video", "Could not scale the camera preview.", ex);
		}
	}
}
