package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

/**
 * Stand-in for Play Games' entry point, a service that is not rebuilt here.
 */
public final class Games
{
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    /**
     * One in-memory store shared by every caller; no Play Games call is made.
     */
    public static final Achievements Achievements = new Achievements();
}
