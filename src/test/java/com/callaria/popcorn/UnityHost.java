/*
 * Plays one session the way Unity calls the plug-ins and prints each result with an "[unity]"
 * prefix instead of asserting it. The session connects, unlocks and steps achievements, opens the
 * achievements screen, resets and disconnects. It then asks for the screen again while signed out
 * and runs DummyActivity from the intent that started it. A wrong result shows only in the printed
 * lines, unless a missing started activity or dialog makes a later line throw.
 */
package com.callaria.popcorn;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;
import com.unity3d.plugin.downloader.DummyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Unity's part in calling the plug-ins, under Robolectric with the Unity and Play Games
 * stand-ins: mvn -q test -Dtest=UnityHost.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    private static void say(String line)
    {
        System.out.println("[unity] " + line);
    }

    @Test
    public void run()
    {
        // setup() takes the activity through create, start and resume before the plug-in gets it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Games.Achievements.define("first_pop", "hundred_pops");

        PopcornAchievements plugin = new PopcornAchievements();
        plugin.Init(activity);
        plugin.Connect();
        say("told: " + UnityPlayer.sMessages);
        say("signed in: " + plugin.IsSignedIntoGooglePlay() + ", achievements: " + plugin.GetAchievementCount());

        plugin.UnlockAchievement("first_pop");
        plugin.UnlockAchievement("no_such_pop");
        plugin.SetAchievementSteps("hundred_pops", 40);
        say("first_pop unlocked: " + Games.Achievements.get("first_pop").isUnlocked()
                + ", no_such_pop dropped, hundred_pops steps: " + Games.Achievements.get("hundred_pops").getCurrentSteps());

        plugin.ShowAchievements(activity, "Sign in to see your achievements");
        // This is null if ShowAchievements started nothing, and then the next line throws.
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        say("achievements screen: " + shown.intent.getAction() + " for request " + shown.requestCode);

        plugin.ResetAchievements();
        plugin.Disconnect();
        say("signed in after Disconnect: " + plugin.IsSignedIntoGooglePlay());

        plugin.ShowAchievements(activity, "Sign in to see your achievements");
        say("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Intent download = new Intent(activity, DummyActivity.class);
        activity.startActivityForResult(download, 1);
        // Builds DummyActivity from the intent recorded as started, so it receives what a real
        // launch would deliver. It then reports whether DummyActivity finished itself with
        // RESULT_OK.
        ActivityController<DummyActivity> dummy = Robolectric.buildActivity(DummyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        say("DummyActivity finished: " + dummy.get().isFinishing() + ", result OK: " + (shadowOf(dummy.get()).getResultCode() == Activity.RESULT_OK));
    }
}
