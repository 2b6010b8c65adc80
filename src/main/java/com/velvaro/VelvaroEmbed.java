/*
 * Static entry points for embedding a scene-graph scanner. It defines the intent action and extra
 * keys, checks whether the device can run the scanner, names the activity class to launch, and
 * preloads content packages.
 */
package com.velvaro;

import android.content.Context;
import android.os.Build;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.talnelix.PackageManager;
import com.talnelix.SceneGraph;

import java.io.IOException;

public class VelvaroEmbed {
    public static final String ACTION_PACKAGE_LOADED = "com.talnelix.AndroidSceneGraph.PACKAGE_LOAD";
    public static final String ACTION_HOST_MESSAGE = "com.talnelix.AndroidSceneGraph.HOST_MESSAGE";
    public static final String ACTION_NO_PACKAGE = "com.talnelix.AndroidSceneGraph.NO_PACKAGE";

    public static final String EXTRA_HOST_MESSAGE = "message";
    public static final String EXTRA_HOST_APP_DATA = "launchdeeplink";
    public static final String EXTRA_PACKAGE_LOADED_METADATA_URL = "metadataUrl";
    public static final String EXTRA_PACKAGE_LOADED_DEEP_LINK = "deepLink";

    /**
     * Holds the same key string as EXTRA_HOST_APP_DATA, so both constants name one extra.
     */
    public static final String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";

    public static final String EXTRA_BAR_COLOR = "barcolor";
    public static final String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";
    public static final String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton";
    public static final String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";
    public static final String CONTENT_KEY = "contentkey";
    public static final String PRELOAD_KEY = "preloadkey";

    public static boolean isCompatibleHighEnd(Context context) {
        return isCompatibleImpl(context, true);
    }

    public static boolean isCompatible(Context context) {
        return isCompatibleImpl(context, false);
    }

    // Note: highEndOnly is currently unused
    private static boolean isCompatibleImpl(Context appContext, boolean highEndOnly) {
        // A camera is required for compatibility.
        boolean hasFeatureCamera = appContext.getPackageManager().hasSystemFeature("android.hardware.camera");

        // True if the API level is below Froyo or the model is in this fixed list. All entries but
        // one are compared ignoring case; that one uses equals and must match exactly.
        boolean blackList = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO
                || Build.MODEL.equalsIgnoreCase("Hero")
                || Build.MODEL.equalsIgnoreCase("HERO200")
                || Build.MODEL.equalsIgnoreCase("Hero CDMA")
                || Build.MODEL.equalsIgnoreCase("HTC Hero")
                || Build.MODEL.equals("HTC Wildfire")
                || Build.MODEL.equalsIgnoreCase("HTC Magic")
                || Build.MODEL.equalsIgnoreCase("Tmobile Mytouch 3g")
                || Build.MODEL.equalsIgnoreCase("CLIQ")
                || Build.MODEL.equalsIgnoreCase("MB200")
                || Build.MODEL.equalsIgnoreCase("MB300")
                || Build.MODEL.equalsIgnoreCase("Galaxy")
                || Build.MODEL.equalsIgnoreCase("I7500"));

        boolean hasMinimumApiLevel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);

        // All three conditions must hold. For example, an API 8 device with a camera and an
        // unlisted model is compatible, while the same device without a camera is not.
        return (
                hasFeatureCamera &&
                        !blackList &&
                        hasMinimumApiLevel
        );
    }

    // Activity class to launch for zapcode scanning
    public static Class<?> getZapcodeClassForIntent() {
        // Callers build the launch Intent with this class.
        return SceneGraphActivity.class;
    }

    // Preload content ahead of time
    public static void preloadContent(Context appContext, String assetFilename, String contentKey,
                                         int version) {
        // SceneGraph is initialized on every call, before the install that depends on it.
        SceneGraph.initialize(appContext, "VelvaroEmbed");

        try {
            // Installs the packaged asset under the given content key and version. An IOException
            // is only printed, so the caller gets no signal that the install failed.
            PackageManager.installPackage(appContext, assetFilename, contentKey, version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
