/*
 * Checks that DummyActivity, once Robolectric's setup() has created, started and resumed it, is
 * already finishing and has set RESULT_OK as the result code that its shadow reports.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest
{
    @Test
    public void finishesAtOnceWithResultOk()
    {
        DummyActivity activity = Robolectric.buildActivity(DummyActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
