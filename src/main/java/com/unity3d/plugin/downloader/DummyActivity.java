/*
 * Finishes as soon as it resumes and returns RESULT_OK with an empty intent to the activity that
 * launched it.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.Intent;

public class DummyActivity extends Activity
{
    @Override
    public void onResume()
    {
        super.onResume();
        Intent intent = new Intent();
        setResult( RESULT_OK, intent );
        finish();
    }
}
