/*
 * Base OpenGL ES 1.x renderer that leaves only onDrawFrame to subclasses. It sets a black clear
 * colour and enables vertex arrays on surface creation, and rebuilds the perspective projection on
 * each size change.
 */
package com.evrino.hugo.look;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public   abstract class AbstractMyRenderer implements GLSurfaceView.Renderer {

    /**
     * Rotation starts at zero and scale at one, so drawing that applies these fields is
     * untransformed until they change.
     */
    public float xrotate = 0.0f;
    public float yrotate = 0.0f;

    public float XScalef = 1.0f;
    public float YScalef = 1.0f;
    public float ZScalef = 1.0f;

    public float ratio;

    public AbstractMyRenderer() {
        super();
    }

    /**
     * 实现具体图形化方法
     */
    @Override
    public abstract void onDrawFrame(GL10 gl);

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        // 计算投影视图的比例
        ratio = (float) width / height;

        // 设置当前矩阵视图为投影矩阵
        gl.glMatrixMode(GL10.GL_PROJECTION);

        // 设置当前矩阵为单位矩阵
        gl.glLoadIdentity();

        //设置透视投影的模型观察空间
        gl.glFrustumf(-ratio, ratio, -1.0f, 1.0f, 3.0f, 7.0f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // 清屏的颜色
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // 启用顶点数组
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
