/*
 * Picks an EGL config for GLSurfaceView by scanning the display's configs and returning the first
 * that meets a depth, color and stencil request, the renderable bit for the chosen client version,
 * and an optional surface-type mask. chooseConfig relaxes the request in four steps. getExtensions
 * builds a throwaway 32x32 pbuffer context with this chooser, logs the GL extension list and
 * version, and rebinds whatever context was current before. Any EGL error along that path returns
 * a one-element array holding the error code instead.
 */
package com.talnelix;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    /**
     * Bits of EGL_RENDERABLE_TYPE for OpenGL ES 1, 2 and 3; the last comes from the KHR
     * create-context extension.
     */
    public static final int EGL_OPENGL_ES_BIT            = 0x0001;
    public static final int EGL_OPENGL_ES2_BIT           = 0x0004;
    public static final int EGL_OPENGL_ES3_BIT_KHR       = 0x0040;
    
    /**
     * Versions 1, 2 and 3 select which renderable bit must be present; any other value skips that
     * check. A surface type of 0 skips the surface-type check.
     */
    private int mEGLContextClientVersion = 1;
    private int mSurfaceType = 0;
    
    public ConfigChooser(int EGLContextClientVersion, int surfaceType)
    {
        mEGLContextClientVersion = EGLContextClientVersion;
        mSurfaceType = surfaceType;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // Tries 24-bit depth with no stencil, then 24-bit depth with any stencil, then 16-bit with
        // none, then 16-bit with any. The result is null if all four fail.
        EGLConfig conf = getConfigFor(egl, display, 24, 8, 0);
                
        if (conf == null)
        {
            conf = getConfigFor(egl, display, 24, 8, -1);

            if (conf == null)
            {
                conf = getConfigFor(egl, display, 16, 8, 0);
                
                if (conf == null)
                {
                    conf = getConfigFor(egl, display, 16, 8, -1);
                }
            }
        }
                
        return conf;
    }
    
    /**
     * Depth and red size are minimums. Stencil must match exactly unless it is -1. Only red size
     * stands for color. For example, a config with depth 24, red 8 and stencil 8 fails the request
     * (24, 8, 0) but passes (24, 8, -1).
     */
    private EGLConfig getConfigFor(EGL10 egl, EGLDisplay display, int depthBits, int bitsPerComponent, int stencilBits)
    {
        EGLConfig pickedConfig;
        int[] num_conf = new int[1];

        // Passing a null array of size 0 returns only the count. The second call then fills an
        // array of exactly that size.
        egl.eglGetConfigs(display, null, 0, num_conf);
        
        int configurations = num_conf[0];      
        EGLConfig[] conf = new EGLConfig[configurations];
        
        egl.eglGetConfigs(display, conf, configurations, num_conf);
        
        for(int i = 0; i < configurations; i++)
        {
            int[] depth = new int[1];
            int[] color = new int[1];
            int[] stencil = new int[1];
            int[] renderType = new int[1];
            int[] surfaceType = new int[1];

            egl.eglGetConfigAttrib(display, conf[i], EGL10.EGL_DEPTH_SIZE, depth);
            egl.eglGetConfigAttrib(display, conf[i], EGL10.EGL_RED_SIZE, color);
            egl.eglGetConfigAttrib(display, conf[i], EGL10.EGL_STENCIL_SIZE, stencil);
            egl.eglGetConfigAttrib(display, conf[i], EGL10.EGL_RENDERABLE_TYPE, renderType);
            egl.eglGetConfigAttrib(display, conf[i], EGL10.EGL_SURFACE_TYPE, surfaceType);

            pickedConfig = null;

            // A stencil size of -1 accepts any stencil depth
            if (stencilBits == -1)
            {
                if (depth[0] >= depthBits && color[0] >= bitsPerComponent) pickedConfig = conf[i];
            }
            else
            {
                if (depth[0] >= depthBits && color[0] >= bitsPerComponent && stencil[0] == stencilBits)
                {
                    pickedConfig = conf[i];
                }
            }
            
            if (pickedConfig != null)
            {
                // Check render type
                
                if (mEGLContextClientVersion == 1)
                {
                    // Keeps the config only if it can render the requested ES version.
                    if ((renderType[0] & EGL_OPENGL_ES_BIT) == 0) pickedConfig = null;
                }
                
                if (mEGLContextClientVersion == 2)
                {
                    if ((renderType[0] & EGL_OPENGL_ES2_BIT) == 0) pickedConfig = null;
                }
                
                if (mEGLContextClientVersion == 3)
                {
                    if ((renderType[0] & EGL_OPENGL_ES3_BIT_KHR) == 0) pickedConfig = null;
                }
            }
            
            if (pickedConfig != null)
            {
                if (mSurfaceType != 0)
                {
                    // Any overlapping bit passes. getExtensions passes EGL_PBUFFER_BIT, so only
                    // pbuffer-capable configs qualify.
                    if ((surfaceType[0] & mSurfaceType) == 0) pickedConfig = null;
                }
            }
            
            if (pickedConfig != null)
            {
                // Returns the first match in the order EGL lists the configs.
                return pickedConfig;
            }
        }

        return null;
    }
    
    public static String[] getExtensions()
    {
        Log.d("GLQUERY", "EGL===============");
    
        Log.d("GLQUERY", "==================");
    
        EGL10 EGL = (EGL10) EGLContext.getEGL();

        // Saves the caller's current display, context and surfaces so they can be rebound once the
        // query is done.
        EGLContext eglCurrentContext = EGL.eglGetCurrentContext();
        EGLDisplay eglCurrentDisplay = EGL.eglGetCurrentDisplay();
        EGLSurface eglCurrentReadSurface = EGL.eglGetCurrentSurface(EGL10.EGL_READ);
        EGLSurface eglCurrentWriteSurface = EGL.eglGetCurrentSurface(EGL10.EGL_DRAW);
        EGLDisplay eglDisplay = EGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // A null version array means the EGL major and minor versions are not returned.
        EGL.eglInitialize(eglDisplay, null);

        int err = EGL.eglGetError();

        if (err == EGL10.EGL_SUCCESS)
        {
            // The off-screen surface below is a pbuffer, so the config must support one.
            ConfigChooser cs = new ConfigChooser(1, EGL10.EGL_PBUFFER_BIT);
            EGLConfig eglConfig = cs.chooseConfig(EGL, eglDisplay);
            // A null attribute list leaves the client version at EGL's default of 1, matching the
            // chooser's ES1 request.
            EGLContext eglContext = EGL.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
            err = EGL.eglGetError();

            if (err == EGL10.EGL_SUCCESS)
            {
                // With EGL_LARGEST_PBUFFER set, EGL may give a smaller pbuffer when 32x32 cannot
                // be allocated, instead of failing.
                int[] pBufferAttribs = new int[]
                {
                    EGL10.EGL_WIDTH, 32,
                    EGL10.EGL_HEIGHT, 32,
                    EGL10.EGL_LARGEST_PBUFFER, 1,
                    EGL10.EGL_NONE
                };
                EGLSurface eglSurface = EGL.eglCreatePbufferSurface(eglDisplay, eglConfig, pBufferAttribs);

                err = EGL.eglGetError();

                if (err == EGL10.EGL_SUCCESS)
                {
                    EGL.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

                    err = EGL.eglGetError();

                    if (err == EGL10.EGL_SUCCESS)
                    {
                        GL10 gl = (GL10) eglContext.getGL();
            
                        String allextensions = gl.glGetString(GL10.GL_EXTENSIONS);
            
                        // If GL_EXTENSIONS comes back null, the result is a single empty string.
                        String[] extsArray = new String[]{""};
            
                        // Splits on runs of whitespace, so several spaces between names produce no
                        // empty entries.
                        if (allextensions != null) extsArray = allextensions.split("\\s+");
            
                        for (String str : extsArray) Log.d("GLQUERY", str);

                        String glversion = gl.glGetString(GL10.GL_VERSION);
            
                        Log.d("GLQUERY", "Version: " + glversion);

                        // Unbinds the temporary context and surface before terminating the
                        // display, then rebinds the saved state.
                        EGL.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            
                        EGL.eglTerminate(eglDisplay);
                        EGL.eglMakeCurrent(eglCurrentDisplay, eglCurrentWriteSurface, eglCurrentReadSurface, eglCurrentContext);

                        return extsArray;
                    }
                    else
                    {
                        // Each failure branch reports the EGL error code as a decimal number after
                        // "Err:".
                        return new String[]{"Err:" + err};
                    }
                }
                else
                {
                    return new String[]{"Err:" + err};
                }
            }
            else
            {
                return new String[]{"Err:" + err};
            }
        }
        else
        {
            return new String[]{"Err:" + err};
        }
    }
}
