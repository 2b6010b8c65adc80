package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' achievements service, which is not rebuilt here. The game's
 * achievements are held in memory, as the example or a test defines them.
 */
public final class Achievements
{
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public interface LoadAchievementsResult extends Result
    {
        AchievementBuffer getAchievements();

        void release();
    }

    public interface UpdateAchievementResult extends Result
    {
    }

    /**
     * define() and get() belong to this stub alone, since Play services' Achievements offers
     * neither.
     */
    private final Map<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();

    /**
     * Replaces the game's achievements with these ids, all locked and at zero steps.
     */
    public void define(String... ids)
    {
        mAchievements.clear();
        for (String id : ids) mAchievements.put(id, new Achievement(id));
    }

    public Achievement get(String id)
    {
        return mAchievements.get(id);
    }

    /**
     * Ignores the client and forceReload, so it works whether or not connect() succeeded, whereas
     * Play services sends each call through the connected client.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(mAchievements.values()));

        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult()
        {
            @Override
            public Status getStatus()
            {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            @Override
            public AchievementBuffer getAchievements()
            {
                return buffer;
            }

            @Override
            public void release()
            {
            }
        });
    }

    public void unlock(GoogleApiClient client, String id)
    {
        Achievement achievement = mAchievements.get(id);
        if (achievement != null) achievement.mUnlocked = true;
    }

    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
    {
        Achievement achievement = mAchievements.get(id);
        if (achievement != null) achievement.mCurrentSteps = numSteps;

        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult()
        {
            @Override
            public Status getStatus()
            {
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        });
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_VIEW_ACHIEVEMENTS);
    }
}
