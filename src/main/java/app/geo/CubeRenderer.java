/*
 * Draws a lit cube for a GLSurfaceView, turned by the yaw, roll and pitch angles read on each
 * frame. onSurfaceCreated enables depth testing and one light, and onSurfaceChanged sets the
 * viewport and a 30-degree perspective. onDrawFrame clears both buffers, places and turns the cube
 * and draws it from the vertex buffer in model.target.
 */
package app.geo;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.ui.MultiEventHandler;

public final class CubeRenderer implements GLSurfaceView.Renderer {
    public float yaw;
    public float roll;
    public float pitch;
    public MultiEventHandler model;

    public final void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Moves the cube 3 units away, between the near plane at 0.6 and the far plane at 50, so
        // it stays in view.
        gl.glTranslatef(0.0F, 0.0F, -3.0F);
        // Of these three rotations, pitch acts on the vertices first and yaw last; the negated
        // axes reverse the sense of each angle.
        gl.glRotatef(this.yaw, 0.0F, -1.0F, 0.0F);
        gl.glRotatef(this.roll, 0.0F, 0.0F, -1.0F);
        gl.glRotatef(this.pitch, -1.0F, 0.0F, 0.0F);
        MultiEventHandler cube = this.model;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // model.target must be a FloatBuffer of at least 24 tightly packed xyz vertices, four per
        // face, since the six strips below read vertices 0 to 23.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, (FloatBuffer) cube.target);
        // Each face gets its own normal before its strip, so the light shades the six faces
        // differently.
        gl.glNormal3f(0.0F, 0.0F, 1.0F);
        gl.glColor4f(1.0F, 0.0F, 0.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glNormal3f(0.0F, 0.0F, -1.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 4, 4);
        gl.glNormal3f(-1.0F, 0.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 8, 4);
        gl.glNormal3f(1.0F, 0.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 12, 4);
        gl.glNormal3f(0.0F, 1.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 16, 4);
        gl.glNormal3f(0.0F, -1.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 20, 4);
    }

    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspect = (float)width / (float)height;
        GLU.gluPerspective(gl, 30.0F, aspect, 0.6F, 50.0F);
        gl.glClearColor(0.1882353F, 0.1882353F, 0.1882353F, 0.0F);
    }

    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // LEQUAL lets a fragment at the same depth as the stored one pass as well.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);
    }
}
