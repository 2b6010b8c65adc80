/*
 * Hosts a NativeRenderer in a GLSurfaceView. It passes key releases to it as characters or
 * backspace, tracks up to two touch pointers by id and writes their positions into the renderer's
 * fields, and shows or hides the soft keyboard on the UI thread. onPause hides the keyboard but
 * keeps its flag set, so onResume shows it again. The constructor sets the client version and
 * config chooser before setRenderer, as GLSurfaceView requires.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class MySurface extends GLSurfaceView implements View.OnKeyListener
{
    public NativeRenderer mRenderer;
    
    /**
     * Whether the keyboard should be up. It is written only on the UI thread, except in onPause.
     */
    private boolean mKeyboardOpen = false;
    
    private Activity mActivity = null;
    /**
     * Pointer ids, with -1 meaning no finger. Finger 0 is the primary touch and finger 1 the
     * second; further pointers are ignored.
     */
    private int mFinger0Id = -1;
    private int mFinger1Id = -1;
    
    @SuppressLint("NewApi")
    public MySurface(Activity context, SurfaceView cameraPreview, int glVersion)
    {
        super(context);
        
        mActivity = context;
        
        setKeepScreenOn(true);
        setOnKeyListener(this);
        setEGLContextClientVersion(glVersion);
        
        mRenderer = new NativeRenderer(context, cameraPreview);
                
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // A surface type of 0 disables surface-type filtering. Below this SDK level,
            // GLSurfaceView's default chooser is used.
            setEGLConfigChooser(new ConfigChooser(glVersion, 0));
            getHolder().setFormat(PixelFormat.RGBA_8888);
        }
                    
        // The colour 0xffffff has a zero alpha byte, so the drawable is fully transparent.
        setBackgroundDrawable(new ColorDrawable(0xffffff));
        setRenderer(mRenderer);

        // Keeps the EGL context across onPause where supported, so the renderer's GL resources can
        // survive a pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setPreserveEGLContextOnPause(true);

        // Lets requestFocus in showKeyboard succeed while in touch mode, so key events reach
        // onKey.
        setFocusableInTouchMode(true);
    }
    
    public void showKeyboard()
    {
        mActivity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                Log.e("ASG", "Show keyboard");

                mKeyboardOpen = true;
                
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                
                MySurface.this.requestFocus();
                // toggleSoftInput flips the keyboard's visibility, so it shows it only if it is
                // currently hidden.
                imm.toggleSoftInput(0, 0); 
            }
        });
    }

    public void hideKeyboard()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e("ASG", "Hide keyboard");
                
                mKeyboardOpen = false;

                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                
                imm.hideSoftInputFromWindow(MySurface.this.getWindowToken(), 0);
            }
        });
    }
    
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        // Only key releases are handled. Back is excluded and returns false, so it still reaches
        // the activity.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_BACK)
        {
            if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                mRenderer.backspacePress();
            }
            else
            {
                // Keys with no character give 0, so keyPress receives a one-character string
                // holding U+0000. toChars yields two chars for supplementary code points. A dead
                // key sets the combining flag bit, which the mask drops, leaving its accent.
                int unic = event.getUnicodeChar() & KeyCharacterMap.COMBINING_ACCENT_MASK;
                // For example, 'a' gives 97 and then the string "a".
                char[] chars = Character.toChars(unic);
                
                String s = new String(chars);
                
                mRenderer.keyPress(s);
            }
            
            handled = true;
        }
        
        return handled;
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        int action = MotionEventCompat.getActionMasked(ev), indx = MotionEventCompat.getActionIndex(ev);
        
        boolean updatePositions = false;
        
        switch (action)
        {
            case MotionEvent.ACTION_DOWN :
            {
                // The first pointer down always becomes finger 0.
                mFinger0Id = MotionEventCompat.getPointerId(ev, indx);
                mRenderer.f0active = true;
                
                updatePositions = true;
            
                break;
            }
        
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // A third or later pointer is ignored while finger 1 is set.
                if (mFinger1Id == -1)
                {
                    mFinger1Id = MotionEventCompat.getPointerId(ev, indx);
                    mRenderer.f1active = true;
                }
            
                updatePositions = true;
            }       
            break;
        
            case MotionEvent.ACTION_POINTER_UP:
            {
                // When finger 0 lifts, finger 1 becomes finger 0, so a remaining touch stays
                // tracked. Fingers are tracked by pointer id, so the lifted index is turned into
                // its id.
                int liftedId = MotionEventCompat.getPointerId(ev, indx);
                
                if (mFinger0Id == liftedId)
                {
                    mFinger0Id = mFinger1Id;
                    mFinger1Id = -1;
                    mRenderer.f1active =  false;
                }
                else
                {
                    if (mFinger1Id == liftedId)
                    {
                        mFinger1Id = -1;
                        mRenderer.f1active =  false;
                    }
                }
                
                updatePositions = true;
            }
            break;
        
            case MotionEvent.ACTION_UP :
            {
                // The last pointer has gone up, so finger 1 ends too if it is still set, as after
                // a cancelled gesture.
                mFinger0Id = -1;
                mFinger1Id = -1;
                mRenderer.f1active =  false;
                mRenderer.f0active = false;
                
                updatePositions = true;
            }
            break;
        
            case MotionEvent.ACTION_MOVE:
            {
                updatePositions = true;
            }
            break;
            
            default :
            {
            }
            
            break;
        }
        
        // Positions are looked up by id on each event, because pointer indices shift when other
        // pointers lift. If an id is missing, findPointerIndex gives -1 and getX throws; the
        // separate try blocks still let the other finger update.
        if (updatePositions)
        {
            try
            {
                if (mFinger0Id != -1)
                {
                    indx = MotionEventCompat.findPointerIndex(ev, mFinger0Id);
                    mRenderer.f0touchX = (int)MotionEventCompat.getX(ev, indx);
                    mRenderer.f0touchY = (int)MotionEventCompat.getY(ev, indx);
                }
            }
            catch (Exception e)
            {
            
            }

            try
            {
                if (mFinger1Id != -1)
                {
                    indx = MotionEventCompat.findPointerIndex(ev, mFinger1Id);
                    mRenderer.f1touchX = (int)MotionEventCompat.getX(ev, indx);
                    mRenderer.f1touchY = (int)MotionEventCompat.getY(ev, indx);
                }
            }
            catch (Exception e)
            {

            }
        }

        // Taking and releasing the renderer's touchLock waits for any holder to finish. It also
        // makes the fields written above visible to the next thread that takes the lock.
        synchronized (mRenderer.touchLock) {}
        
        // Every touch is consumed, so the later events of a gesture keep arriving here.
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only DPAD_CENTER is consumed. Other keys fall through to default handling.
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            return true;
        }
        
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        mRenderer.onPause();

        if (mKeyboardOpen)
        {
            hideKeyboard();
            // When called on the UI thread, runOnUiThread runs hideKeyboard's runnable at once and
            // clears the flag. Setting it back to true lets onResume reopen the keyboard.
            mKeyboardOpen = true;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        mRenderer.onResume();

        if (mKeyboardOpen)
        {
            showKeyboard();
        }
    }
    
    public void afterFrame(Runnable frameCallback)
    {
        // Stores the callback in the renderer; the renderer decides when to run it.
        mRenderer.mAfterFrame = frameCallback;
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) 
    {
        BaseInputConnection inputConnection = new BaseInputConnection(this, false);
        outAttrs.actionLabel = null;
        // TYPE_NULL asks the input method to send plain key events instead of composed text, so
        // typing arrives through onKey.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
    
        return inputConnection;
    }

}
