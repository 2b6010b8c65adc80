/*
 * Connects a Unity game to Google Play Games and handles sign-in and achievements. Init builds the
 * client and registers this object as its listener. Connect starts sign-in. When sign-in succeeds,
 * onConnected sends SUCCESS to the Unity object "AppControllers" and loads the achievement IDs.
 * Unlock and step updates go through only for IDs in that cached list. Connection failures are
 * resolved on the UI thread, and a flag keeps a second resolution from starting while one is open.
 * Init must run first because every other call uses the client it creates.
 */
package com.callaria.popcorn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class PopcornAchievements implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "Unity::PopcornAchievements";
    /**
     * Request code passed to the sign-in resolution so the activity result of that flow can be
     * told apart from others.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements screen; nothing here reads its result.
     */
    private static final int RC_UNUSED  = 5001;
    private GoogleApiClient m_googleClient;
    /**
     * Set when a failure resolution starts. While it is true, further onConnectionFailed calls
     * return at once. Connect, Disconnect, onConnected, a failed resolution and onConnectCanceled
     * clear it.
     */
    private boolean         mResolvingConnectionFailure = false;
    /**
     * Becomes true only in onConnected. It decides whether a suspended connection is reconnected.
     */
    private boolean         m_authenticated             = false;
    /**
     * Each constant reaches Unity through toString, which gives its name (e.g. "SIGN_IN_FAILED"),
     * so renaming a constant changes the message the Unity side receives.
     */
    private enum ConnectionCode{
        SUCCESS,
        USER_CANCELLED,
        SIGN_IN_FAILED
    }

    /**
     * Stays null until the first successful load. Each later successful load replaces it with a
     * new array. IsValidID checks IDs against it.
     */
    private String[] m_achievementIDs;

    public void Init(Context in_context)
    {
        // Registering this object for both callback kinds routes onConnected,
        // onConnectionSuspended and onConnectionFailed here. The Games API and scope are what the
        // Games.Achievements calls need.
        m_googleClient = new GoogleApiClient.Builder(in_context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    }

    public void Connect()
    {
        // Both flags are reset so a leftover resolving flag cannot block this attempt. A
        // suspension before onConnected then triggers no reconnect.
        mResolvingConnectionFailure = false;
        m_authenticated = false;
        m_googleClient.connect();
    }

    public void Disconnect()
    {
        // The client is disconnected only when connected, but the flags are cleared either way.
        // The cached IDs are kept.
        if ( m_googleClient.isConnected() )
        {
            Log.d(TAG, "Disconnect: isConnected disconnecting");
            m_googleClient.disconnect();
        }

        mResolvingConnectionFailure = false;
        m_authenticated = false;
    }

    public boolean IsSignedIntoGooglePlay()
    {
        Log.d(TAG, "IsSignedIntoGooglePlay - m_googleClient != null: "+ (m_googleClient != null) + " - m_googleClient.isConnected() == true: " + (m_googleClient != null && m_googleClient.isConnected())  );
        return m_googleClient != null && m_googleClient.isConnected();
    }

    public int GetAchievementCount()
    {
        // Returns 0 both before any load and after a load that found no achievements. Only the log
        // tells the two apart.
        int count = 0;
        if ( m_achievementIDs != null )
        {
            count = m_achievementIDs.length;
        }
        else
        {
            Log.w(TAG, "No achievements loaded");
        }

        return count;
    }

    public void UnlockAchievement(String in_achievementId)
    {
        // Unknown IDs are dropped, not queued. This includes every ID passed before the first load
        // finishes.
        if ( !IsValidID(in_achievementId ) )
        {
            Log.w(TAG, "UnlockAchievement - Could not find Achievement with ID: " + in_achievementId);
        }
        else
        {
            Log.d(TAG, "UnlockAchievement - Unlocking Achievement: " + in_achievementId );
            // No result callback is attached, so the outcome of the unlock is never seen here.
            Games.Achievements.unlock(m_googleClient, in_achievementId);
        }
    }

    public void SetAchievementSteps(String in_achievementId, int in_currentSteps)
    {
        if ( !IsValidID(in_achievementId ) )
        {
            Log.w(TAG, "SetAchievementSteps - Could not find Achievement with ID: " + in_achievementId);
        }
        else
        {
            Log.d(TAG, "SetAchievementSteps - increment Achievement: " + in_achievementId + " current steps: " + in_currentSteps );

            // Copied into a final local so the anonymous callback can capture it, since the
            // parameter is not final.
            final String id = in_achievementId;
            // The step count is an absolute value, not a delta. Passing 5 when 3 steps are
            // recorded gives 5, not 8. The callback below waits up to 60 seconds for the result.
            PendingResult<Achievements.UpdateAchievementResult> p = Games.Achievements.setStepsImmediate(m_googleClient, in_achievementId, in_currentSteps);
            p.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
            {
                @Override
                public void onResult(Achievements.UpdateAchievementResult result)
                {
                    final int returnCode = result.getStatus().getStatusCode();
                    // On success, the loop only finds the ID in the current list so the success
                    // can be logged. Nothing else changes.
                    if ( returnCode == GamesStatusCodes.STATUS_OK )
                    {
                        //ensure that this is a valid id
                        for(int i = 0; i < m_achievementIDs.length; i++)
                        {
                            if ( m_achievementIDs[i].equals(id) )
                            {
                                Log.d(TAG, "setStepsImmediate SUCCESS - in_returnCode: " + returnCode + " ID: " + id );
                                break;
                            }
                        }
                    }
                    else
                    {
                        Log.e(TAG, "setStepsImmediate FAILED - in_returnCode: " + returnCode + " ID: " + id );
                    }
                }
            }, 60, TimeUnit.SECONDS);

        }
    }

    public void ShowAchievements(Activity in_activity, final String in_localisedMsg)
    {
        if (  IsSignedIntoGooglePlay() )
        {
            Log.d(TAG, "ShowAchievements - Starting intent to view achievement list");
            // Opens the Play Games achievements screen from the caller's activity.
            in_activity.startActivityForResult( Games.Achievements.getAchievementsIntent(m_googleClient), RC_UNUSED);//request code not needed so use unused
        }
        else
        {

            // The dialog has to be built on the UI thread, so it is posted to Unity's current
            // activity rather than to in_activity.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "ShowAchievements - BaseGameUtils.makeSimpleDialog -  For Signing in.");
                    BaseGameUtils.makeSimpleDialog(UnityPlayer.currentActivity, in_localisedMsg).show();
                }
            });
        }
    }

    public void ResetAchievements()
    {
        if ( IsSignedIntoGooglePlay() )
        {
            Log.d(TAG, "ResetAchievements - Attempting to reset achievements...");
        }
        else
        {
            Log.d(TAG, "ResetAchievements - IsSignedIntoGooglePlay == false");
        }
    }

    /**
     * Linear scan of the cached IDs. A null ID array or an ID that matches no entry gives false,
     * and a null in_id never matches.
     */
    private boolean IsValidID(String in_id)
    {
        boolean valid = false;
        if(m_achievementIDs != null)
        {
            for(int i = 0; i < m_achievementIDs.length; i++)
            {
                if (m_achievementIDs[i].equals(in_id))
                {
                    valid = true;
                    break;
                }
            }

            if ( !valid)
            {
                Log.d(TAG, "IsValidID - No ID found for: " + in_id);
            }
        }
        else
        {
            Log.d(TAG, "IsValidID - m_achievementIDs == null");
        }

        return valid;
    }

    public void LoadAchievements()
    {
        Log.d(TAG, "Attempting to Load Achievements...");
        // Passing true forces a fresh load from the server instead of cached data. The result
        // arrives asynchronously within 60 seconds.
        final PendingResult<Achievements.LoadAchievementsResult> p = Games.Achievements.load(m_googleClient, true);
        p.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
        {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result)
            {
                final int returnCode = result.getStatus().getStatusCode();
                if ( returnCode == GamesStatusCodes.STATUS_OK )
                {
                    AchievementBuffer buf = result.getAchievements();
                    int bufSize = buf.getCount();
                    // A new array sized to the buffer replaces the old one. For example, 12
                    // achievements give a 12-slot array filled in buffer order.
                    m_achievementIDs = new String[ bufSize ];

                    for(int i = 0; i < bufSize; i++)
                    {
                        // Only the ID strings are copied out, because the buffer is closed right
                        // after.
                        m_achievementIDs[ i ] = buf.get( i ).getAchievementId();
                    }

                    Log.d(TAG, "LoadAchievements SUCCESS - achievement count: " + bufSize );
                    // The buffer and result are released once the IDs are copied. Entries taken
                    // from the buffer must not be used after this point.
                    buf.close();
                    result.release();
                }else
                {
                    // On failure the previously loaded IDs, or null, are left in place.
                    result.release();
                    Log.e(TAG, "LoadAchievements FAILED - in_returnCode: " + returnCode );
                }
            }
        }, 60, TimeUnit.SECONDS);
    }

    @Override
    //When trying to sign in to google
    public void onConnectionFailed(ConnectionResult in_connectionResult)
    {

        Log.d(TAG, "onConnectionFailed: attempting to resolve. in_connectionResult: " + in_connectionResult.toString());
        // A failure that arrives while a resolution is still open is ignored, so only one sign-in
        // flow runs at a time.
        if (mResolvingConnectionFailure)
        {
            // already resolving
            Log.d(TAG, "onConnectionFailed(): already resolving");
            return;
        }

        //set resolving
        mResolvingConnectionFailure = true;
        // Final copy for capture by the Runnable below.
        final ConnectionResult connectionResult = in_connectionResult;

        //attempt to resolve
        Log.d(TAG, "onConnectionFailed(): connectionResult.ToString " + connectionResult.toString());
        // The resolution may show UI, so it runs on the UI thread of Unity's current activity.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                boolean success = BaseGameUtils.resolveConnectionFailure(UnityPlayer.currentActivity, m_googleClient, connectionResult, RC_SIGN_IN, "Sign in Error");
                if ( !success )
                {
                    // Clearing the flag on failure lets a later connection failure attempt
                    // resolution again.
                    mResolvingConnectionFailure = false;

                    Log.d(TAG, "onConnectionFailed(): resolveConnectionFailure returned false");
                    UnityPlayer.UnitySendMessage("AppControllers", "ReceiveGoogleConnectMessage", ConnectionCode.SIGN_IN_FAILED.toString() );
                }
                else
                {
                    Log.d(TAG, "onConnectionFailed(): resolveConnectionFailure returned true");
                    // Only a started resolution is followed by a new connect; without one the
                    // connect would fail again, in a loop.
                    m_googleClient.connect();
                }
             }
        });

    }


    @Override
    public void onConnected(Bundle in_connectionHint)
    {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        // SUCCESS is sent before the IDs load, and the IDs arrive asynchronously. Unlocks sent
        // right after this message are rejected by IsValidID until LoadAchievements completes.
        mResolvingConnectionFailure = false;
        m_authenticated = true;
        UnityPlayer.UnitySendMessage("AppControllers", "ReceiveGoogleConnectMessage", ConnectionCode.SUCCESS.toString() );

        LoadAchievements();
    }

    @Override
    public void onConnectionSuspended(int in_cause)
    {
        //attempt to recconnect to google play
        if ( m_authenticated )
        {
            Log.d(TAG, "onConnectionSuspended() - attempting to recconnect to google play...");
            // Connect resets m_authenticated to false. If the connection is suspended again before
            // onConnected runs, no further reconnect is attempted.
            Connect();
        }
    }

    /**
     * Called from outside, not by the client. It tells Unity the user cancelled and clears the
     * resolving flag so the next failure can be resolved.
     */
    public void onConnectCanceled()
    {
        Log.d(TAG, "onConnectCanceled() - Connection canceled" );
        UnityPlayer.UnitySendMessage("AppControllers", "ReceiveGoogleConnectMessage", ConnectionCode.USER_CANCELLED.toString() );
        mResolvingConnectionFailure = false;
    }
}
