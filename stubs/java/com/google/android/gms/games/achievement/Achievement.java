package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play Games achievement, which is not served here.
 */
public final class Achievement
{
    private final String mId;
    boolean mUnlocked = false;
    int mCurrentSteps = 0;

    Achievement(String id)
    {
        mId = id;
    }

    public String getAchievementId()
    {
        return mId;
    }

    public boolean isUnlocked()
    {
        return mUnlocked;
    }

    public int getCurrentSteps()
    {
        return mCurrentSteps;
    }
}
