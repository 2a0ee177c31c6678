/*
 * Carries one video frame from the capturer to the renderer: its size in pixels, its planes and
 * rotate, the clockwise degrees that turn it upright. The OpenGL view reads only the first plane,
 * as NV21, and turns the image by rotate / 90 quarter turns.
 */
package fm.video;

/**
 * A video frame: its size, its planes and the clockwise degrees that turn it upright.
 */
public class Buffer {

	private int _width;
	private int _height;
	private Plane[] _planes;
	private int _rotate;

	public int getWidth() {
		return this._width;
	}

	public void setWidth(int width) {
		this._width = width;
	}

	public int getHeight() {
		return this._height;
	}

	public void setHeight(int height) {
		this._height = height;
	}

	public Plane[] getPlanes() {
		return this._planes;
	}

	public void setPlanes(Plane[] planes) {
		this._planes = planes;
	}

	public int getRotate() {
		return this._rotate;
	}

	public void setRotate(int rotate) {
		this._rotate = rotate;
	}
}
