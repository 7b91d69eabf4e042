/*
 * Scales whatever SYWGLFrameRenderer draws, using the public scale fields set by other code. Each
 * frame resets the modelview matrix and applies the scale before handing drawing to the
 * superclass.
 */
package com.evrino.hugo.look;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;

public class TestRederer extends SYWGLFrameRenderer{
    public float xrotate = 0.0f, yrotate = 0.0f;
    public float XScalef = 1f,YScalef = 1f,ZScalef = 1f;
    public TestRederer(GLSurfaceView view, int width, int height) {
        super(view, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl){
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glScalef(XScalef,YScalef,ZScalef);
        super.onDrawFrame(gl);
        System.out.println("XScalef:" + XScalef + "YScalef:" + YScalef);
    }

}
