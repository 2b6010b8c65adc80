/*
 * Checks VelvaroEmbed's static helpers on Robolectric's application. Device compatibility is
 * driven by the declared camera feature and by a Build.MODEL overwritten through reflection.
 * Content preload copies a named asset into the app's files directory under a key, with a
 * key.version file beside it.
 */
package com.velvaro;

import android.app.Application;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VelvaroEmbedTest
{
    private Application mApp;

    @Before
    public void setUp()
    {
        mApp = RuntimeEnvironment.getApplication();
    }

    private String read(String name) throws Exception
    {
        // Reads a file under getFilesDir() as UTF-8; a file that does not exist makes readAllBytes
        // throw.
        return new String(Files.readAllBytes(new File(mApp.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void compatibleNeedsACameraAndAModelThatIsNotRefused()
    {
        shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        assertTrue(VelvaroEmbed.isCompatible(mApp));
        assertTrue(VelvaroEmbed.isCompatibleHighEnd(mApp));

        // Build.MODEL is a static final field, so ReflectionHelpers sets it. This model is
        // refused.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "hero cdma");
        assertFalse(VelvaroEmbed.isCompatible(mApp));

        // Only this model is compared with its case.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "htc wildfire");
        assertTrue(VelvaroEmbed.isCompatible(mApp));
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "HTC Wildfire");
        assertFalse(VelvaroEmbed.isCompatible(mApp));

        // The model goes back to an accepted one first, so the false that follows comes from the
        // missing camera alone.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel");
        shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.camera", false);
        assertFalse(VelvaroEmbed.isCompatibleHighEnd(mApp));
    }

    @Test
    public void preloadInstallsTheAssetUnderItsKeyOncePerVersion() throws Exception
    {
        // The expected content comes from the asset file on disk.
        String asset = new String(Files.readAllBytes(new File("src/test/assets/demo.pack").toPath()), StandardCharsets.UTF_8);

        VelvaroEmbed.preloadContent(mApp, "demo.pack", "demo", 3);
        assertEquals(asset, read("demo"));
        assertEquals("3", read("demo.version"));

        Files.write(new File(mApp.getFilesDir(), "demo").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // Same version again, so the changed file is left alone: installs happen once per version,
        // not once per call.
        VelvaroEmbed.preloadContent(mApp, "demo.pack", "demo", 3);
        assertEquals("changed", read("demo"));

        // A new version reinstalls the asset and rewrites the version file.
        VelvaroEmbed.preloadContent(mApp, "demo.pack", "demo", 4);
        assertEquals(asset, read("demo"));
        assertEquals("4", read("demo.version"));
    }

    @Test
    public void aMissingAssetIsReportedNotThrownAndInstallsNothing()
    {
        // Must return normally, since a thrown exception would fail the test.
        VelvaroEmbed.preloadContent(mApp, "missing.pack", "missing", 1);

        assertFalse(new File(mApp.getFilesDir(), "missing").exists());
        assertFalse(new File(mApp.getFilesDir(), "missing.version").exists());
    }
}
