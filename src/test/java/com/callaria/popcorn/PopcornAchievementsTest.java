/*
 * Checks the PopcornAchievements plug-in under Robolectric. Each test starts from an empty Unity
 * message list, a connect that will succeed, a fresh activity set as Unity's current one and two
 * defined achievements. The tests drive the plug-in's public calls. They then inspect what it told
 * Unity through UnityPlayer.sMessages, what it started on the activity, which dialogs it showed
 * and the achievement state.
 */
package com.callaria.popcorn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopcornAchievementsTest
{
    /**
     * This is the Unity message target. Each message is recorded as the target followed by its
     * argument in parentheses, for example CONNECT + "(SUCCESS)".
     */
    private static final String CONNECT = "AppControllers.ReceiveGoogleConnectMessage";

    private Activity mActivity;
    private PopcornAchievements mPlugin;

    @Before
    public void setUp()
    {
        UnityPlayer.sMessages.clear();
        // Clears any failure an earlier test armed, so Connect succeeds unless a test arms a new
        // one.
        GoogleApiClient.failNextConnect(null);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mActivity;
        // These are the two ids that Connect loads, so GetAchievementCount reports 2 and any other
        // id, such as "no_such_pop", is unknown.
        Games.Achievements.define("first_pop", "hundred_pops");

        mPlugin = new PopcornAchievements();
        mPlugin.Init(mActivity);
    }

    /**
     * Returns the message of the most recent alert dialog the plug-in built.
     */
    private String dialogMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void connectSignsInLoadsAchievementsAndDisconnectSignsOut()
    {
        mPlugin.Connect();

        assertEquals(Collections.singletonList(CONNECT + "(SUCCESS)"), UnityPlayer.sMessages);
        assertTrue(mPlugin.IsSignedIntoGooglePlay());
        assertEquals(2, mPlugin.GetAchievementCount());

        mPlugin.Disconnect();
        assertFalse(mPlugin.IsSignedIntoGooglePlay());
    }

    @Test
    public void failedSignInStartsItsResolutionForSignInThenConnectsAgain()
    {
        // A sign-in failure that carries a resolution: the plug-in must start its IntentSender for
        // result with code 9001. After that the connect succeeds, with exactly one SUCCESS message
        // and no failure message.
        PendingIntent resolution = PendingIntent.getActivity(mActivity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));

        mPlugin.Connect();

        ShadowActivity.IntentSenderRequest request = shadowOf(mActivity).getLastIntentSenderRequest();
        assertEquals(9001, request.requestCode);
        assertEquals(resolution.getIntentSender(), request.intentSender);
        assertEquals(Collections.singletonList(CONNECT + "(SUCCESS)"), UnityPlayer.sMessages);
    }

    @Test
    public void failedSignInWithoutResolutionTellsUnityAndShowsTheError()
    {
        // Without a resolution there is nothing to start, so the plug-in reports SIGN_IN_FAILED
        // and shows "Sign in Error".
        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));

        mPlugin.Connect();

        // Connecting again would only fail again, so the failure is final.
        assertEquals(Collections.singletonList(CONNECT + "(SIGN_IN_FAILED)"), UnityPlayer.sMessages);
        assertFalse(mPlugin.IsSignedIntoGooglePlay());
        assertEquals("Sign in Error", dialogMessage());
    }

    @Test
    public void cancelTellsUnityAndOnlyASignedInSuspensionReconnects()
    {
        // A cancel before any connect still reports USER_CANCELLED.
        mPlugin.onConnectCanceled();
        assertEquals(Collections.singletonList(CONNECT + "(USER_CANCELLED)"), UnityPlayer.sMessages);

        UnityPlayer.sMessages.clear();
        mPlugin.Connect();
        // While signed in, a suspension reconnects and sends a second SUCCESS.
        mPlugin.onConnectionSuspended(1);
        assertEquals(Arrays.asList(CONNECT + "(SUCCESS)", CONNECT + "(SUCCESS)"), UnityPlayer.sMessages);

        mPlugin.Disconnect();
        // After Disconnect a suspension sends nothing, so the count stays at 2.
        mPlugin.onConnectionSuspended(1);
        assertEquals(2, UnityPlayer.sMessages.size());
    }

    @Test
    public void knownAchievementsUnlockAndTakeStepsAndUnknownOnesAreDropped()
    {
        mPlugin.Connect();

        mPlugin.UnlockAchievement("first_pop");
        // Unknown ids are dropped without throwing. The 40 steps are recorded but leave
        // hundred_pops locked.
        mPlugin.UnlockAchievement("no_such_pop");
        mPlugin.SetAchievementSteps("hundred_pops", 40);
        mPlugin.SetAchievementSteps("no_such_pop", 40);

        assertTrue(Games.Achievements.get("first_pop").isUnlocked());
        assertEquals(40, Games.Achievements.get("hundred_pops").getCurrentSteps());
        assertFalse(Games.Achievements.get("hundred_pops").isUnlocked());
    }

    @Test
    public void achievementsAreDroppedUntilTheyHaveLoaded()
    {
        // Before Connect has loaded the list, the count is 0 and unlock and step calls change
        // nothing.
        mPlugin.UnlockAchievement("first_pop");
        mPlugin.SetAchievementSteps("hundred_pops", 40);

        assertEquals(0, mPlugin.GetAchievementCount());
        assertFalse(Games.Achievements.get("first_pop").isUnlocked());
        assertEquals(0, Games.Achievements.get("hundred_pops").getCurrentSteps());
    }

    @Test
    public void showAchievementsOpensTheListWhenSignedInAndAsksToSignInOtherwise()
    {
        mPlugin.Connect();
        mPlugin.ShowAchievements(mActivity, "Sign in to see achievements");

        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // When signed in, the achievements screen is started for result with code 5001. When
        // signed out, the given text is shown in a dialog instead.
        assertEquals(5001, started.requestCode);
        assertEquals(Achievements.ACTION_VIEW_ACHIEVEMENTS, started.intent.getAction());

        mPlugin.Disconnect();
        mPlugin.ShowAchievements(mActivity, "Sign in to see achievements");
        assertEquals("Sign in to see achievements", dialogMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void resetAchievementsOnlyLogs()
    {
        mPlugin.ResetAchievements();
        mPlugin.Connect();
        mPlugin.ResetAchievements();

        // Collects the text of every log line under the plug-in's tag. The first call logs the
        // not-signed-in line and the second logs the attempt.
        List<String> logs = ShadowLog.getLogsForTag("Unity::PopcornAchievements").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(logs.contains("ResetAchievements - IsSignedIntoGooglePlay == false"));
        assertTrue(logs.contains("ResetAchievements - Attempting to reset achievements..."));
    }
}
