/*
 * Shows video frames in a GLSurfaceView that is its own renderer. render stores the newest frame
 * under a lock and asks for a draw. On the GL thread, onDrawFrame copies the frame's Y rows and
 * interleaved V/U rows into two direct buffers, uploads them as a luminance texture and a
 * luminance-alpha texture, and draws one full-view quad whose texture coordinates are turned by
 * the frame's rotation. onSurfaceCreated must run first, because it builds the program, the
 * attribute locations and the textures that every draw uses.
 */
package fm.video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws NV21 frames with OpenGL ES 2.0: the Y and the interleaved V/U rows are uploaded as two
 * textures and a fragment shader turns them into RGB (BT.601). The view fills itself; its size
 * within the container is set by AndroidOpenGLRenderer.
 */
public class AndroidOpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Passes the clip-space corner and its texture coordinate through unchanged, so the fragment
	 * shader receives interpolated frame coordinates.
	 */
	private static final String VERTEX_SHADER =
		"attribute vec4 position;\n" +
		"attribute vec2 texCoord;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"  gl_Position = position;\n" +
		"  vTexCoord = texCoord;\n" +
		"}\n";

	// NV21 keeps V before U, so V lands in the luminance and U in the alpha channel.
	private static final String FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"varying vec2 vTexCoord;\n" +
		"uniform sampler2D yTexture;\n" +
		"uniform sampler2D vuTexture;\n" +
		"void main() {\n" +
		"  float y = texture2D(yTexture, vTexCoord).r;\n" +
		"  vec4 vu = texture2D(vuTexture, vTexCoord);\n" +
		"  float v = vu.r - 0.5;\n" +
		"  float u = vu.a - 0.5;\n" +
		"  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
		"}\n";

	// The quad over the whole view as a triangle strip: bottom left, bottom right, top left, top right.
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

	// The frame's corners counter-clockwise from bottom left, with the first row at the top.
	private static final float[][] FRAME_CORNERS = { { 0f, 1f }, { 1f, 1f }, { 1f, 0f }, { 0f, 0f } };

	// The screen corner, counter-clockwise from bottom left, of each vertex in VERTICES.
	private static final int[] VERTEX_CORNERS = { 0, 1, 3, 2 };

	/**
	 * Guards only the swap and read of the _frame reference between the caller's thread and the GL
	 * thread.
	 */
	private final Object _frameLock = new Object();
	/**
	 * The last frame handed to render. It is never cleared, so each draw, including one after the
	 * surface is rebuilt, shows the newest frame.
	 */
	private Buffer _frame;

	/**
	 * GL handles. They are valid only on the GL thread and for the context in which
	 * onSurfaceCreated made them.
	 */
	private int _program;
	private int _position;
	private int _texCoord;
	private int[] _textures = new int[2];
	/**
	 * Staging buffers for the two texture uploads. They are kept between draws and replaced only
	 * when the plane size changes.
	 */
	private ByteBuffer _yData;
	private ByteBuffer _vuData;
	private FloatBuffer _vertices;
	private FloatBuffer _texCoords;

	public AndroidOpenGLView(Context context, Scale scale) {
		super(context);

		this._vertices = floatBuffer(VERTICES);
		// Filled in on every draw from the frame's rotation; the zeros here are never drawn.
		this._texCoords = floatBuffer(new float[VERTICES.length]);

		// The shaders use GLSL ES 1.0, so the context must be ES 2.0. The renderer must be set
		// before the render mode.
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Draws happen only after requestRender, which means once per frame handed to render and
		// not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Keeps the newest frame and asks for a draw; may be called from any thread.
	 */
	public void render(Buffer buffer) {
		synchronized (this._frameLock) {
			this._frame = buffer;
		}
		// Outside the lock, so the caller never holds _frameLock while the GL thread is waking.
		requestRender();
	}

	/**
	 * Runs on the GL thread each time a context is created, so the program and textures are
	 * rebuilt from scratch after the context is lost.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {

		this._program = GLES20.glCreateProgram();
		GLES20.glAttachShader(this._program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(this._program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(this._program);

		int[] status = new int[1];
		GLES20.glGetProgramiv(this._program, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link is only logged; the method carries on with the unusable program.
		if (status[0] == 0) {
			Log.e("fm.android.video", "Could not link OpenGL program: " + GLES20.glGetProgramInfoLog(this._program));
		}

		// The locations and the texture units stay for the program's life.
		this._position = GLES20.glGetAttribLocation(this._program, "position");
		this._texCoord = GLES20.glGetAttribLocation(this._program, "texCoord");
		// The sampler uniforms can only be set while the program is in use; they bind yTexture to
		// unit 0 and vuTexture to unit 1.
		GLES20.glUseProgram(this._program);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(this._program, "yTexture"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(this._program, "vuTexture"), 1);

		GLES20.glGenTextures(2, this._textures, 0);
		// Linear filtering with clamped edges. Because no mipmaps are made, these textures can
		// also have sizes that are not powers of two in ES 2.0.
		for (int texture : this._textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows are uploaded tightly packed. With the default alignment of 4, a width such as 322
		// would make GL expect padding bytes after every row.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		Buffer frame;
		synchronized (this._frameLock) {
			frame = this._frame;
		}
		// Before the first frame arrives, the view stays cleared to black.
		if (frame == null) {
			return;
		}

		int width = frame.getWidth();
		int height = frame.getHeight();
		Plane plane = frame.getPlanes()[0];
		byte[] data = plane.getData();
		int stride = plane.getStride();

		// Copy the rows without the padding past the width that a larger stride leaves.
		this._yData = copyRows(this._yData, data, 0, stride, width, height);
		// The V/U rows start after the Y plane. For 640x480 with stride 640 this means an offset
		// of 307200 and then 240 rows of 640 bytes. An odd width is rounded down to whole V/U
		// pairs, which matches the width / 2 texels of the second texture.
		this._vuData = copyRows(this._vuData, data, stride * height, stride, (width / 2) * 2, height / 2);

		// Uploading every draw keeps both textures in step with the current frame. Each
		// glTexImage2D goes to the texture bound on the unit that was made active just before it.
		GLES20.glUseProgram(this._program);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this._textures[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this._yData);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this._textures[1]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, this._vuData);

		// Turning the image clockwise by a quarter moves each screen corner one frame corner on.
		int turns = (frame.getRotate() / 90) % 4;
		for (int i = 0; i < VERTEX_CORNERS.length; i++) {
			float[] corner = FRAME_CORNERS[(VERTEX_CORNERS[i] + turns) % 4];
			// Absolute puts leave the buffer's position at 0, which glVertexAttribPointer reads
			// from.
			this._texCoords.put(i * 2, corner[0]);
			this._texCoords.put(i * 2 + 1, corner[1]);
		}

		GLES20.glEnableVertexAttribArray(this._position);
		GLES20.glVertexAttribPointer(this._position, 2, GLES20.GL_FLOAT, false, 0, this._vertices);

		GLES20.glEnableVertexAttribArray(this._texCoord);
		GLES20.glVertexAttribPointer(this._texCoord, 2, GLES20.GL_FLOAT, false, 0, this._texCoords);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Both arrays are turned off again after the draw and turned on anew in the next one.
		GLES20.glDisableVertexAttribArray(this._position);
		GLES20.glDisableVertexAttribArray(this._texCoord);
	}

	/**
	 * Packs rows of rowLength bytes, which start every stride bytes from offset, into one
	 * contiguous direct buffer. It reuses target when the capacity matches and allocates a new
	 * buffer otherwise. The position is rewound to 0 so GL reads from the first byte.
	 */
	private static ByteBuffer copyRows(ByteBuffer target, byte[] data, int offset, int stride, int rowLength, int rows) {

		int size = rowLength * rows;
		if ((target == null) || (target.capacity() != size)) {
			target = ByteBuffer.allocateDirect(size);
		}
		target.clear();
		for (int row = 0; row < rows; row++) {
			target.put(data, offset + row * stride, rowLength);
		}
		target.position(0);
		return target;
	}

	/**
	 * GL reads vertex arrays from native memory, so the buffer is direct and in native byte order.
	 * Its position is rewound so reads start at the first value.
	 */
	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * Compiles one shader and returns its handle even when compilation fails; the error is only
	 * logged, and linking then fails too.
	 */
	private static int loadShader(int type, String source) {

		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e("fm.android.video", "Could not compile OpenGL shader: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
