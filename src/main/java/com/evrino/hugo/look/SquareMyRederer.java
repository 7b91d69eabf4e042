/*
 * Draws a red square each frame using fixed-function OpenGL ES 1.x. The inherited xrotate, yrotate
 * and scale fields, which other code changes between frames, rotate and scale it. The camera sits
 * at z = 5 and looks at the origin.
 */
package com.evrino.hugo.look;

import android.opengl.GLU;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SquareMyRederer extends AbstractMyRenderer {
	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT); //清除屏幕
	    gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f); 
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glLoadIdentity();
	    
	    GLU.gluLookAt(gl, 0, 0, 5, 0f, 0f, 0f, 0f, 1.0f, 0.0f);   
	    gl.glRotatef(xrotate,1,0,0); 
        gl.glRotatef(yrotate,0,1,0); 
        gl.glScalef(XScalef,YScalef,ZScalef);
	    // In a triangle strip, four vertices ordered top-left, bottom-left, top-right,
	    // bottom-right make two triangles that cover the square from -0.5 to 0.5.
	    float[] buffer = {-0.5f,0.5f,0, -0.5f,-0.5f,0,  
                0.5f,0.5f,0, 0.5f, -0.5f,0};  
	   gl.glVertexPointer(3,  GL10.GL_FLOAT, 0, bufferUtil(buffer));   
	   gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0,    4); 
	}
	 
	/**
	 * Copies the floats into a direct buffer in native byte order, 4 bytes per float, and rewinds
	 * it to position 0 so GL reads from the first vertex.
	 */
	public Buffer bufferUtil(float[] arr){        
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(arr.length*4);        
        byteBuffer.order(ByteOrder.nativeOrder());        
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();        
        floatBuffer.put(arr);        
        floatBuffer.position(0);        
        return floatBuffer;  
    }   
}
