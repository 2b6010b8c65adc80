/*
 * Starts the native engine: it loads the library, then passes the engine the files folder path and
 * a caller name. The native call resolves only after that library load.
 */
package com.talnelix;

import android.content.Context;

/**
 * Entry point to the native scene-graph engine.
 */
public class SceneGraph
{
    /**
     * Loads the engine library and hands it the app's files folder, where installed packages
     * live, and the caller's name. Repeated calls reuse the loaded library.
     */
    public static void initialize(Context context, String name)
    {
        System.loadLibrary("scenegraph");

        nativeInitialize(context.getFilesDir().getAbsolutePath(), name);
    }

    private static native void nativeInitialize(String filesDir, String name);
}
