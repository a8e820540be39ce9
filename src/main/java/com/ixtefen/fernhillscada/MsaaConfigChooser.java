/*
 * Picks an EGL framebuffer configuration for a GLSurfaceView that is OpenGL ES 2 renderable with
 * 8-bit red, green and blue. It tries 4-sample multisampling first, then 2-sample, then none. For
 * each attempt, chooseConfig builds an attribute list through buildAttribList, which also records
 * a readable label in configName as a side effect. getConfigName therefore reports the label of
 * the last list built.
 */
package com.ixtefen.fernhillscada;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MsaaConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * Set only by buildAttribList, so it stays null until chooseConfig has run.
     */
    private String configName;

    private int[] buildAttribList( boolean useMsaa, int msaaSamples ) {


        // Seven attribute/value pairs plus the EGL_NONE terminator make 15 ints; the two
        // multisample pairs add 4 more, for 19.
        int requestedAttribs[] = new int[useMsaa ? 19 : 15];

        int idx = 0;
        requestedAttribs[idx++] = EGL10.EGL_RENDERABLE_TYPE;
        requestedAttribs[idx++] = EGL14.EGL_OPENGL_ES2_BIT;
        requestedAttribs[idx++] = EGL10.EGL_RED_SIZE;
        requestedAttribs[idx++] = 8;
        requestedAttribs[idx++] = EGL10.EGL_GREEN_SIZE;
        requestedAttribs[idx++] = 8;
        requestedAttribs[idx++] = EGL10.EGL_BLUE_SIZE;
        requestedAttribs[idx++] = 8;
        requestedAttribs[idx++] = EGL10.EGL_ALPHA_SIZE;
        // EGL matches size attributes as minimums, so 0 here places no lower bound on alpha, depth
        // or stencil.
        requestedAttribs[idx++] = 0;
        requestedAttribs[idx++] = EGL10.EGL_DEPTH_SIZE;
        requestedAttribs[idx++] = 0;
        requestedAttribs[idx++] = EGL10.EGL_STENCIL_SIZE;
        requestedAttribs[idx++] = 0;
        if (useMsaa) {
            requestedAttribs[idx++] = EGL10.EGL_SAMPLE_BUFFERS;
            requestedAttribs[idx++] = 1;
            requestedAttribs[idx++] =  EGL10.EGL_SAMPLES;
            requestedAttribs[idx++] = msaaSamples;
            configName = String.format( "MSAA x %d", msaaSamples );
        } else {
            configName = "None";
        }
        // EGL stops reading the list at EGL_NONE, so it must be the last entry.
        requestedAttribs[idx++] = EGL10.EGL_NONE;
        return requestedAttribs;
    }

    public String getConfigName() {
        return configName;
    }

    public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display )
    {
        // Try to get a config with at least 4x MSAA; if that's not possible, try to get a
        // config with 2x MSAA; if that's not possible, get a config with no MSAA; if that's not
        // possible either, then return null.
        boolean msaaPrefs[] = { true, true, false };
        // Indexed in step with msaaPrefs; the 0 is unused because the no-MSAA list adds no sample
        // attributes.
        int msaaSamplesPrefs[] = { 4, 2, 0 };
        EGLConfig configs[] = new EGLConfig[1];

        for (int idx=0; idx< msaaPrefs.length; ++idx) {
            int reqAttribs[] = buildAttribList( msaaPrefs[idx], msaaSamplesPrefs[idx] );
            int pnumConfigs[] = new int[1];
            // Asks for at most one config, which EGL returns as the best match by its own sort
            // order; the count comes back through pnumConfigs.
            egl.eglChooseConfig( display, reqAttribs, configs, 1, pnumConfigs);
            int numConfigs = pnumConfigs[0];
            if( numConfigs>=1 ) {
                return configs[0];
            }

        }
        // Reached when none of the three attribute lists matched any config.
        return null;
    }

}
