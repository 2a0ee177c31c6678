/*
 * Computes where a frame sits inside a container for each scale mode. Both the camera preview's
 * transform and the OpenGL view's placement use this.
 */
package fm.video;

import android.graphics.Rect;

/**
 * How a frame is fitted into the view that shows it.
 */
public enum Scale {

	/**
	 * The whole frame is shown at its own aspect ratio, centred, leaving bars where the
	 * container's aspect ratio differs.
	 */
	Contain;

	/**
	 * The part of the container, in the container's coordinates, that the frame covers.
	 */
	public static Rect getScaledFrame(Scale scale, int containerWidth, int containerHeight, int frameWidth, int frameHeight) {

		// Starts from the whole container; Contain then shrinks one side.
		int width = containerWidth;
		int height = containerHeight;
		if (scale == Contain) {
			// Compare the aspect ratios without dividing: a wider frame fills the width.
			if ((long)frameWidth * containerHeight > (long)frameHeight * containerWidth) {
				height = (int)((long)containerWidth * frameHeight / frameWidth);
			} else {
				width = (int)((long)containerHeight * frameWidth / frameHeight);
			}
		}

		// Centres the frame, so the bars are split evenly and integer division puts an odd
		// leftover pixel on the right or bottom. Continuing the example, left = (1280 - 540) / 2 =
		// 370 and top = 0.
		int left = (containerWidth - width) / 2;
		int top = (containerHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}
}
