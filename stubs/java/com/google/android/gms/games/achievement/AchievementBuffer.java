package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games' loaded achievement list, which is not served here: a copy of the
 * list at load time.
 */
public final class AchievementBuffer
{
    private final List<Achievement> mAchievements;

    AchievementBuffer(List<Achievement> achievements)
    {
        mAchievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount()
    {
        return mAchievements.size();
    }

    public Achievement get(int index)
    {
        return mAchievements.get(index);
    }

    public void close()
    {
        mAchievements.clear();
    }
}
