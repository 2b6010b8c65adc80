/*
 * Unlike the Play Games sample helper, this stub ignores the client: a resolution that fails to
 * start shows the fallback dialog instead of reconnecting.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Replacement for the Play Games samples' helper, which no registry serves, written from the
 * plug-in's two calls into it.
 */
public class BaseGameUtils
{
    public static Dialog makeSimpleDialog(Activity activity, String text)
    {
        return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    /**
     * Starts the failure's resolution with this request code and returns true; without one, or
     * when it cannot start, shows the fallback message and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage)
    {
        if (result.hasResolution())
        {
            try
            {
                result.startResolutionForResult(activity, requestCode);
                return true;
            }
            catch (IntentSender.SendIntentException e)
            {
            }
        }

        makeSimpleDialog(activity, fallbackErrorMessage).show();
        return false;
    }
}
