/*
 * Holds one chunk of audio as a byte array with a start index and a byte count, so readers use
 * only data[index .. index + length) and ignore any bytes around it.
 */
package fm.audio;

/**
 * A chunk of 16-bit PCM audio. The bytes that count are data[index .. index + length).
 */
public class Buffer {

    private byte[] _data;
    private int _index;
    private int _length;

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] data) {
        _data = data;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }

    public int getLength() {
        return _length;
    }

    public void setLength(int length) {
        _length = length;
    }
}
