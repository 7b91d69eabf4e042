/*
 * Displays planar Y, U and V video frames on a GLSurfaceView through a GLProgram. update(int, int)
 * records the video size, creates the vertex buffers and allocates fixed-size plane buffers.
 * update(byte[], byte[], byte[]) copies one frame into those buffers and requests a render, so it
 * needs update(int, int) to have run first. onDrawFrame runs on the GL thread, rewinds the
 * buffers, uploads them as textures and draws, but only while showEnable is set. The monitor on
 * this object keeps a frame copy and a draw from overlapping.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SYWGLFrameRenderer implements GLSurfaceView.Renderer {

    public boolean showEnable;

    private GLSurfaceView mTargetSurface;
    private int mVideoWidth, mVideoHeight;
    private int mScreenWidth, mScreenHeight;


	private ByteBuffer y;
	private ByteBuffer u;
	private ByteBuffer v;
    private GLProgram prog = new GLProgram(0);

	public SYWGLFrameRenderer(GLSurfaceView surface, int w, int h)
	{
        mTargetSurface = surface;
        mScreenWidth = w;
        mScreenHeight = h;
    }
	
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The guard builds the shader program only on the first surface creation, or again if the
        // program reports it is not built.
        if (!prog.isProgramBuilt()) {
            prog.buildProgram();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        synchronized (this) {

            // A null y means update(int, int) has not allocated the plane buffers yet, so nothing
            // is drawn and the previous surface content stays.
            if ( showEnable == true && y != null )
            {
                // reset position, have to be done
                ((Buffer) y).position(0);
                ((Buffer) u).position(0);
                ((Buffer) v).position(0);
                // The textures are sized from mVideoWidth and mVideoHeight, so the bytes copied in
                // by update(byte[]...) must be laid out for that size.
                prog.buildTextures(y, u, v, mVideoWidth, mVideoHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                prog.drawFrame();
            }
        }
    }

    public void update(int vWidth, int vHeight)
    {
        if (vWidth > 0 && vHeight > 0) {
            prog.createBuffers(GLProgram.squareVertices);
            mVideoWidth = vWidth;
            mVideoHeight = vHeight;
            synchronized (this) {
				// These capacities do not depend on vWidth or vHeight, and each chroma buffer is a
				// quarter of the luma one. A later put of a larger plane throws
				// BufferOverflowException.
				y = ByteBuffer.allocate(2073600);
				u = ByteBuffer.allocate(518400);
				v = ByteBuffer.allocate(518400);
            }
        }
    }

    public void updateState(int playState)
    {
    	
    }
    
    public void update( byte[] y_in, byte[] u_in, byte[] v_in)
    {
    	synchronized (this) {
            ((Buffer) y).clear(); ((Buffer) u).clear(); ((Buffer) v).clear();
    		y.put(y_in, 0, y_in.length); u.put(u_in, 0, u_in.length); v.put(v_in, 0, v_in.length);
		}
    	// The render request is made outside the lock, and the GL thread draws later under the
    	// same monitor.
    	mTargetSurface.requestRender();
    }
}
