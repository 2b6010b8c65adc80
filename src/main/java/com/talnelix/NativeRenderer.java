/*
 * Connects GLSurfaceView's render callbacks to the native engine. Surface creation and size pass
 * straight through. Each frame first hands the engine the latest two-finger touch state, then
 * draws, then runs a one-shot callback. The touch fields are shared between threads and guarded by
 * touchLock, while the key, backspace, pause and resume calls run on whichever thread calls them.
 */
package com.talnelix;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that runs the native engine on the GL thread. MySurface writes the touch fields on the
 * UI thread; they are read under touchLock once per frame.
 */
public class NativeRenderer implements GLSurfaceView.Renderer
{
    public final Object touchLock = new Object();

    public boolean f0active = false;
    public boolean f1active = false;
    public int f0touchX = 0;
    public int f0touchY = 0;
    public int f1touchX = 0;
    public int f1touchY = 0;

    /**
     * Runs once after the next drawn frame, then is cleared.
     */
    public Runnable mAfterFrame = null;

    public NativeRenderer(Activity activity, SurfaceView cameraPreview)
    {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        nativeSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        nativeSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Holding the lock for the whole call keeps both fingers' flags and coordinates from one
        // touch update, not a mix of two.
        synchronized (touchLock)
        {
            nativeTouches(f0active, f0touchX, f0touchY, f1active, f1touchX, f1touchY);
        }

        nativeDraw();

        // The field is read once into a local and cleared before the callback runs. A callback
        // that sets a new mAfterFrame therefore keeps it for the next frame instead of losing it.
        Runnable afterFrame = mAfterFrame;

        if (afterFrame != null)
        {
            mAfterFrame = null;
            afterFrame.run();
        }
    }

    public void keyPress(String key)
    {
        nativeKeyPress(key);
    }

    public void backspacePress()
    {
        nativeBackspacePress();
    }

    public void onPause()
    {
        nativePause();
    }

    public void onResume()
    {
        nativeResume();
    }

    private native void nativeSurfaceCreated();
    private native void nativeSurfaceChanged(int width, int height);
    private native void nativeTouches(boolean f0active, int f0x, int f0y, boolean f1active, int f1x, int f1y);
    private native void nativeDraw();
    private native void nativeKeyPress(String key);
    private native void nativeBackspacePress();
    private native void nativePause();
    private native void nativeResume();
}
