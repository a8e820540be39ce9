/*
 * Draws the operator window on the GLSurfaceView thread by calling into the native app, and
 * reports surface creation and size changes back to the activity. onSurfaceCreated initialises
 * native GL with the chosen MSAA config name and then lets the activity start its connection,
 * while onSurfaceChanged asks the activity to resize. Frames are drawn only while rendering is
 * true, which the UI thread sets through pause and resume.
 */
package com.ixtefen.fernhillscada;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class OperatorWindowRenderer implements GLSurfaceView.Renderer {
    private final OperatorWindowActivity activity;
    private final MsaaConfigChooser configChooser;
    private final long appHandle;
    /**
     * Written on the UI thread and read on the GL thread, hence volatile; false until
     * resumeRendering is called.
     */
    private volatile boolean rendering;

    OperatorWindowRenderer( OperatorWindowActivity activity, MsaaConfigChooser configChooser ) {
        this.activity = activity;
        this.configChooser = configChooser;
        // Read once, so the activity must already hold its native handle when the renderer is
        // built.
        appHandle = activity.getAppHandle();
    }

    void pauseRendering() {
        rendering = false;
        // Have the rendering thread return immediately from the next onDrawFrame()
    }

    void resumeRendering() {
        rendering = true;
    }

    public void onDrawFrame( GL10 gl ) {
        if( rendering )
            nativeGLRender( appHandle );
    }

    public void onSurfaceChanged( GL10 gl, int width, int height ) {
        Log.d("OperatorWindowRenderer", String.format( "onSurfaceChanged( width %d, height %d )", width, height )  );
        activity.requestResize( width, height );
    }

    public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
        Log.d("OperatorWindowRenderer", "onSurfaceCreated()"  );
        nativeGLInit( appHandle, configChooser.getConfigName() );
        activity.onRenderingThreadReady();
    }

    private static native void nativeGLInit( long appHandle, String configName );
    private static native void nativeGLRender( long appHandle );
}
