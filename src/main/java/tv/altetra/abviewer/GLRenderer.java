/*
 * Draws each frame through NativeAgent.Step, passing the zoom ratio and translation last set by
 * the static zoom method. When the surface size changes, it calls NativeAgent.Init with the new
 * width and height and resets the GL viewport to cover the whole surface. Surface creation only
 * sets a black clear colour.
 */
package tv.altetra.abviewer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.altetra.utils.Log;

public class GLRenderer implements GLSurfaceView.Renderer {
    private static final Log LOG = Log.getLog();
    
    /**
     * Static, so every renderer shares the zoom and offsets, and they survive surface recreation.
     */
    private static float zoom_ratio = 1.0F;
    
    private static float translationX = 0;
    
    private static float translationY = 0;

    public GLRenderer() {
        LOG.v("GLRenderer::GLRenderer()");
    }

    /** GLSurfaceView.Renderer */
    @Override
    public void onDrawFrame(GL10 gl) {
      NativeAgent.Step(zoom_ratio, translationX, translationY);
    }

    /** GLSurfaceView.Renderer */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        NativeAgent.Init(width, height);
        gl.glViewport(0, 0, width, height);
        LOG.i("GLRenderer::onSurfaceChanged(). width: " + width + ", height: " + height);
    }

    /** GLSurfaceView.Renderer */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 0);
        LOG.i("GLRenderer::onSurfaceCreated()");
    }

    /**
     * The next onDrawFrame call reads the values set here.
     */
    public static void zoom(float zoom_ratio_t, float tX, float tY) {
        zoom_ratio = zoom_ratio_t;
        translationX = tX;
        translationY = tY;

    }
}
