/*
 * Unlike Unity's player, this stub only records messages in sMessages and never delivers them to a
 * scene.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: it holds the current
 * activity and keeps each message sent to Unity so that a run can print and a test can read it.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    /** Each message as "gameObject.method(message)", oldest first. */
    public static final List<String> sMessages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        sMessages.add(gameObject + "." + method + "(" + message + ")");
    }
}
