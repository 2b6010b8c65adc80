package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Play services' connection failure, which is not served here: an error code and,
 * when the user can fix it, the pending intent that resolves it.
 */
public final class ConnectionResult
{
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode, PendingIntent resolution)
    {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public boolean hasResolution()
    {
        return mResolution != null;
    }

    /**
     * Unlike Play services, which returns early when hasResolution() is false, this version throws
     * NullPointerException on a null resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{errorCode=" + mErrorCode + ", resolution=" + mResolution + "}";
    }
}
