/*
 * Drives MySurface, as SceneGraphActivity lays it out, with synthetic key and touch events, and
 * checks what reaches its NativeRenderer. On the key side, it checks which key releases become
 * characters or a backspace. On the touch side, it checks how the f0 and f1 finger slots follow
 * pointer ids as fingers go down, lift and cancel. It also checks that the soft keyboard follows
 * pause and resume, and that an after-frame callback runs once when the GL callbacks are called by
 * hand. Each test starts from a fresh activity built in setUp.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MySurfaceTest
{
    /**
     * Created, started and resumed by setup(); its pause() and resume() drive the keyboard test.
     */
    private ActivityController<SceneGraphActivity> mScanner;
    private MySurface mSurface;
    private NativeRenderer mRenderer;

    @Before
    public void setUp()
    {
        // Granted before the activity is built, so setup() runs with the camera permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mScanner = Robolectric.buildActivity(SceneGraphActivity.class).setup();
        // Relies on MySurface being the first child of the content view.
        mSurface = (MySurface) ((ViewGroup) mScanner.get().findViewById(android.R.id.content)).getChildAt(0);
        // Kept apart from mSurface.mRenderer, which keyReleasesAndBackspaceReachTheRenderer
        // replaces.
        mRenderer = mSurface.mRenderer;
    }

    /** Pointers as (id, x, y) triplets; index is the pointer that the action is about. */
    private void touch(int action, int index, int... pointers)
    {
        // pointers.length should be a multiple of 3; the integer division drops a trailing partial
        // triplet.
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];

        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }

        // The pointer index goes into the action's index bits. For example, ACTION_POINTER_DOWN
        // (5) for index 1 becomes 5 | (1 << 8) = 0x105. Times, meta and button state, device, edge
        // flags, source and flags are all 0, and both precisions are 1.
        mSurface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void keyReleasesAndBackspaceReachTheRenderer()
    {
        final List<String> keys = new ArrayList<String>();
        // Records keyPress and backspacePress in call order; only these two are overridden.
        mSurface.mRenderer = new NativeRenderer(mScanner.get(), null)
        {
            @Override
            public void keyPress(String key)
            {
                keys.add(key);
            }

            @Override
            public void backspacePress()
            {
                keys.add("<backspace>");
            }
        };

        // The key-down of A adds nothing, since only its release yields "a". The releases of DEL
        // and BACK give one backspace and nothing.
        mSurface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        mSurface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        mSurface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        mSurface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A dead key: its accent comes with the combining flag set.
        mSurface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_APOSTROPHE)
        {
            @Override
            public int getUnicodeChar()
            {
                // The renderer gets the accent with the flag stripped, as the expected list holds
                // the bare character.
                return KeyCharacterMap.COMBINING_ACCENT | '\u00b4';
            }
        });

        assertEquals(Arrays.asList("a", "<backspace>", "\u00b4"), keys);
    }

    @Test
    public void twoTouchesReachTheRenderer()
    {
        touch(MotionEvent.ACTION_DOWN, 0, 0, 10, 20);
        // Finger 0 has moved to (11, 21) in this event, and the renderer keeps this newer
        // position.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 11, 21, 1, 30, 40);

        assertTrue(mRenderer.f0active && mRenderer.f1active);
        assertEquals(Arrays.asList(11, 21, 30, 40), Arrays.asList(mRenderer.f0touchX, mRenderer.f0touchY, mRenderer.f1touchX, mRenderer.f1touchY));

        // Lifting index 0 and then releasing the last pointer clears both slots.
        touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 11, 21, 1, 30, 40);
        touch(MotionEvent.ACTION_UP, 0, 1, 30, 40);
        assertFalse(mRenderer.f0active || mRenderer.f1active);

        // A cancelled two-finger gesture leaves finger 1 set; the next tap's release ends both.
        touch(MotionEvent.ACTION_DOWN, 0, 0, 10, 20);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 10, 20, 1, 30, 40);
        touch(MotionEvent.ACTION_CANCEL, 0, 0, 10, 20, 1, 30, 40);
        touch(MotionEvent.ACTION_DOWN, 0, 0, 10, 20);
        touch(MotionEvent.ACTION_UP, 0, 0, 10, 20);
        assertFalse(mRenderer.f0active || mRenderer.f1active);
    }

    @Test
    public void liftingFingerZeroHandsOverToFingerOneAndAnUntrackedLiftChangesNothing()
    {
        touch(MotionEvent.ACTION_DOWN, 0, 0, 10, 10);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 10, 10, 1, 20, 20);
        touch(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 10, 10, 1, 20, 20, 2, 30, 30);

        // Lifting finger id 0 while 1 and 2 are down hands slot 0 to finger 1. f1 goes inactive
        // and f0touchX becomes finger 1's x of 20.
        touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 10, 10, 1, 20, 20, 2, 30, 30);
        assertFalse(mRenderer.f1active);
        assertEquals(20, mRenderer.f0touchX);

        // Finger 2 was never tracked; it lifts at index 1, where finger 1 was once.
        touch(MotionEvent.ACTION_POINTER_UP, 1, 1, 20, 20, 2, 30, 30);
        // Finger 1, now at index 0, still drives slot 0, because the untracked lift left it
        // active.
        touch(MotionEvent.ACTION_MOVE, 0, 1, 50, 60);
        assertTrue(mRenderer.f0active);
        assertEquals(50, mRenderer.f0touchX);
        assertEquals(60, mRenderer.f0touchY);
    }

    @Test
    public void theKeyboardShowsAndHidesAndComesBackAfterPauseAndResume()
    {
        InputMethodManager imm = (InputMethodManager) mScanner.get().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Robolectric's shadow of InputMethodManager reports whether soft input is shown.
        mSurface.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Pausing hides the keyboard, and resuming shows it again because it was shown before the
        // pause. hideKeyboard then hides it.
        mScanner.pause();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        mScanner.resume();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        mSurface.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void eachFrameDrawsAndRunsTheAfterFrameCallbackOnce()
    {
        final int[] runs = new int[1];
        // A one-shot callback: the first drawn frame runs it and the second does not.
        mSurface.afterFrame(new Runnable()
        {
            @Override
            public void run()
            {
                runs[0]++;
            }
        });
        touch(MotionEvent.ACTION_DOWN, 0, 0, 10, 20);

        // As the GL thread would, which Robolectric never starts.
        mRenderer.onSurfaceCreated(null, null);
        // Surface created and changed come before the first draw, the order in which
        // GLSurfaceView.Renderer callbacks arrive.
        mRenderer.onSurfaceChanged(null, 640, 480);
        mRenderer.onDrawFrame(null);
        assertEquals(1, runs[0]);

        mRenderer.onDrawFrame(null);
        assertEquals(1, runs[0]);
    }
}
