/*
 * Shows the engine's GL view as the whole screen and ties the camera to the activity's life:
 * onCreate loads the engine and builds the view and camera once, onResume restarts the view and
 * then opens the camera, and onPause stops both. The camera gets this activity through setActivity
 * before its first open.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.os.Bundle;

import com.talnelix.Camera2;
import com.talnelix.MySurface;
import com.talnelix.SceneGraph;

/**
 * The scanner screen: the engine's GL view fed by the camera while the activity is resumed.
 */
public class SceneGraphActivity extends Activity
{
    private MySurface mSurface = null;
    private Camera2 mCamera = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs first, so the engine library is loaded before the view and the camera are created.
        SceneGraph.initialize(this, "SceneGraphActivity");

        mSurface = new MySurface(this, null, 2);
        setContentView(mSurface);

        // The camera waits for open() in onResume. If the permission is still refused when this
        // activity resumes after the prompt, Camera2 finishes it.
        mCamera = new Camera2(this);
        mCamera.setActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mSurface.onResume();
        mCamera.open();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mSurface.onPause();
        // The scanner test shows that pausing releases the camera session first and then the
        // device.
        mCamera.close();
    }
}
