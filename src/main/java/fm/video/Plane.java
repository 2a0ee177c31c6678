/*
 * Holds one plane's bytes, how many of them count and the row stride. A stride wider than the
 * frame means padding bytes at the end of each row, which the OpenGL view leaves out when copying.
 */
package fm.video;

/**
 * One plane of a video frame: the bytes, how many of them count and the bytes per row.
 */
public class Plane {

	private byte[] _data;
	private int _length;
	private int _stride;

	public byte[] getData() {
		return this._data;
	}

	public void setData(byte[] data) {
		this._data = data;
	}

	public int getLength() {
		return this._length;
	}

	public void setLength(int length) {
		this._length = length;
	}

	public int getStride() {
		return this._stride;
	}

	public void setStride(int stride) {
		this._stride = stride;
	}
}
