/*
 * Renders decoded video frames on the GL thread in three steps that must run in order.
 * buildProgram compiles the shaders, looks up the attribute and sampler handles and generates
 * three texture names. It sets isProgBuilt only when linking succeeds, and buildTextures and
 * drawFrame check that flag before doing anything. buildTextures keeps those textures filled with
 * the latest planes and remembers the frame size, so a change of size allocates them again.
 * drawFrame binds the textures to this instance's units and draws the quad from the vertex
 * buffers.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one I420 picture: the Y, U and V planes are uploaded as three luminance textures and the
 * fragment shader turns them into RGB (BT.601, video range). buildProgram, buildTextures and
 * drawFrame run on the GL thread; createBuffers makes only Java buffers, so any thread may call it.
 */
public class GLProgram {

    /** The whole viewport as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
    public static float[] squareVertices = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
    /** Texture coordinates for the same corners; row 0 of the planes is the top of the picture. */
    private static final float[] coordVertices = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

    /**
     * Passes each corner through unchanged and hands its texture coordinate to the fragment shader
     * for interpolation.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  gl_Position = vPosition;\n" +
            "  tc = a_texCoord;\n" +
            "}\n";

    /**
     * Example: a Y byte of 235 gives 1.164*(0.922-0.0625) ≈ 1.0, and U and V bytes of 128 give
     * about 0, so the pixel is white; a Y byte of 16 gives about 0, which is black.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_y;\n" +
            "uniform sampler2D tex_u;\n" +
            "uniform sampler2D tex_v;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(tex_y, tc).r - 0.0625);\n" +
            "  float u = texture2D(tex_u, tc).r - 0.5;\n" +
            "  float v = texture2D(tex_v, tc).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    /** Programs sharing one GL context use separate texture units: this one uses 3*index .. 3*index+2. */
    private final int mIndex;
    private int mProgram;
    private int mPositionHandle, mCoordHandle;
    private int mYHandle, mUHandle, mVHandle;
    private final int[] mTextures = new int[3];
    /**
     * Both start at -1 so the first upload always counts as a size change and allocates the
     * textures.
     */
    private int mVideoWidth = -1, mVideoHeight = -1;
    private FloatBuffer mVertexBuffer, mCoordBuffer;
    private boolean isProgBuilt = false;

    public GLProgram(int index) {
        mIndex = index;
    }

    public boolean isProgramBuilt() {
        return isProgBuilt;
    }

    public void buildProgram() {
        // Fills in the full-view buffers only when createBuffers has not run yet, so vertices
        // supplied earlier are kept.
        if (mCoordBuffer == null) {
            createBuffers(squareVertices);
        }
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // isProgBuilt stays false here, so later uploads and draws are skipped until a build
        // succeeds.
        if (mProgram == 0) {
            return;
        }
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        mCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
        mYHandle = GLES20.glGetUniformLocation(mProgram, "tex_y");
        mUHandle = GLES20.glGetUniformLocation(mProgram, "tex_u");
        mVHandle = GLES20.glGetUniformLocation(mProgram, "tex_v");
        GLES20.glGenTextures(3, mTextures, 0);
        isProgBuilt = true;
    }

    /**
     * Uploads the planes: y is width x height bytes, u and v are (width/2) x (height/2) bytes each,
     * all tightly packed from position 0.
     */
    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        if (!isProgBuilt || width <= 0 || height <= 0) {
            return;
        }
        // A new size allocates the textures again; the same size only replaces their contents.
        boolean resize = width != mVideoWidth || height != mVideoHeight;
        mVideoWidth = width;
        mVideoHeight = height;
        // Plane rows are tightly packed; with the default alignment of 4, a chroma row of 321
        // bytes (from width 642) would be read as if it were padded.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        loadPlane(mTextures[0], y, width, height, resize);
        // These are integer halves: an odd width of 641 gives chroma rows of 320 bytes.
        loadPlane(mTextures[1], u, width / 2, height / 2, resize);
        loadPlane(mTextures[2], v, width / 2, height / 2, resize);
    }

    public void drawFrame() {
        if (!isProgBuilt || mVertexBuffer == null) {
            return;
        }
        GLES20.glUseProgram(mProgram);

        // A stride of 8 bytes is two floats of four bytes for each corner.
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mCoordBuffer);
        GLES20.glEnableVertexAttribArray(mCoordHandle);

        int[] samplers = { mYHandle, mUHandle, mVHandle };
        for (int i = 0; i < 3; i++) {
            // Example: index 1 uses units 3, 4 and 5, leaving units 0 to 2 to index 0.
            int unit = mIndex * 3 + i;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(samplers[i], unit);
        }

        // The four strip vertices form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Leaves the attribute arrays off so another program in the same context does not read
        // these buffers.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mCoordHandle);
    }

    /** vertices holds four x,y corners in the order of squareVertices. */
    public void createBuffers(float[] vertices) {
        mVertexBuffer = floatBuffer(vertices);
        // The texture coordinates are fixed; only the position corners vary.
        mCoordBuffer = floatBuffer(coordVertices);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, in a direct buffer of native order as GL client arrays require.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values);
        // Rewinds after the put so GL reads from the first value.
        fb.position(0);
        return fb;
    }

    private void loadPlane(int texture, ByteBuffer data, int width, int height, boolean resize) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (resize) {
            // Filters without mipmaps and clamped edges keep the texture complete in GLES 2.0 even
            // at sizes that are not powers of two; otherwise it could not be sampled.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            // At the same size this replaces the pixels in place and keeps the allocation and the
            // parameters set above.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // A failed compile of either shader makes the whole build return 0.
        if (vertexShader == 0 || pixelShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, pixelShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link is logged, and the program is deleted before 0 is returned.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e("GLProgram", "link: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile status of 0 means failure, and the info log holds the reason.
        if (compiled[0] == 0) {
            Log.e("GLProgram", "shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
