/*
 * Tests the scanner screen from end to end under Robolectric. The activity class comes from
 * VelvaroEmbed's lookup, the camera is one back-facing sensor from CameraRig, and camera
 * permission is granted or refused on the application shadow. The permission path is followed
 * across both activities: the scanner starts PermissionsActivity, the test builds it from the
 * recorded intent and answers its request, then pauses and resumes the scanner as it would come
 * back into view.
 */
package com.talnelix.AndroidSceneGraph;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraMetadata;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callaria.popcorn.R;
import com.talnelix.CameraRig;
import com.talnelix.MySurface;
import com.talnelix.PermissionsActivity;
import com.velvaro.VelvaroEmbed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneGraphActivityTest
{
    private Application mApp;

    @Before
    public void setUp()
    {
        // CameraRig's state is static and shared by every test, so it is cleared before a camera
        // is added.
        CameraRig.reset();
        // Camera "0" faces back, has sensor orientation 90 and offers one 640x480 YUV size.
        CameraRig.addCamera("0", CameraMetadata.LENS_FACING_BACK, 90);
        mApp = RuntimeEnvironment.getApplication();
    }

    private ActivityController<? extends Activity> startScanner()
    {
        // Builds whatever class the lookup names, after checking that it is an Activity, and runs
        // it up to resumed. The first test asserts that it is SceneGraphActivity.
        return Robolectric.buildActivity(VelvaroEmbed.getZapcodeClassForIntent().asSubclass(Activity.class)).setup();
    }

    /**
     * Starts the scanner without camera permission, answers its prompt, and brings the scanner
     * back as the prompt finishes.
     */
    private ActivityController<? extends Activity> startScannerAndAnswerPrompt(int answer)
    {
        // Refusing the permission first makes the scanner launch the prompt instead of opening the
        // camera.
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<? extends Activity> scanner = startScanner();

        Intent prompt = shadowOf(scanner.get()).getNextStartedActivity();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, prompt).setup().get();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(permissions).getLastRequestedPermission().requestedPermissions);

        // The grant has to land before the answer, so that the scanner's own check passes when it
        // resumes.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { answer });
        assertTrue(permissions.isFinishing());
        assertEquals(answer == PackageManager.PERMISSION_GRANTED ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());

        // The prompt's own permission request is in the same queue of started activities.
        shadowOf(scanner.get()).clearNextStartedActivities();
        // Pause then resume stands for the scanner coming back as the prompt finishes, and the
        // resume calls open() again.
        return scanner.pause().resume();
    }

    @Test
    public void scannerShowsTheEngineViewAndRunsTheCameraWhileResumed()
    {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<? extends Activity> scanner = startScanner();

        assertTrue(scanner.get() instanceof SceneGraphActivity);
        assertTrue(((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0) instanceof MySurface);
        // The camera opens on its own thread, and a repeating request shows that the session is
        // running.
        CameraRig.await("camera opened", () -> CameraRig.sRequest != null);

        scanner.pause();
        // Pausing closes the session first and then the device.
        CameraRig.await("camera closed", () -> CameraRig.sEvents.size() == 2);
        assertEquals(Arrays.asList("session closed", "device closed"), CameraRig.sEvents);
    }

    @Test
    public void withoutCameraPermissionThePromptShowsTheAppsStrings()
    {
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        Intent prompt = shadowOf(startScanner().get()).getNextStartedActivity();

        assertEquals(PermissionsActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(Manifest.permission.CAMERA, prompt.getStringExtra("permission"));

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, prompt).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) permissions.findViewById(android.R.id.content)).getChildAt(0);
        // Children 0 and 1 follow the order in which PermissionsActivity adds the title and the
        // description. The texts are the app's own strings.
        assertEquals(mApp.getString(R.string.erCameraPermissionRequired), ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals(mApp.getString(R.string.erCameraPermissionDetail), ((TextView) layout.getChildAt(1)).getText().toString());
    }

    @Test
    public void permissionGrantedAtThePromptOpensTheCamera()
    {
        ActivityController<? extends Activity> scanner = startScannerAndAnswerPrompt(PackageManager.PERMISSION_GRANTED);

        CameraRig.await("camera opened", () -> CameraRig.sRequest != null);
        // When the permission is granted at the prompt, the camera opens on resume and the scanner
        // stays open.
        assertFalse(scanner.get().isFinishing());
    }

    @Test
    public void permissionStillRefusedClosesTheScannerAndOnlyANewScannerAsksAgain()
    {
        ActivityController<? extends Activity> scanner = startScannerAndAnswerPrompt(PackageManager.PERMISSION_DENIED);

        // When the permission is still refused, the scanner finishes without prompting a second
        // time, and only a new scanner instance prompts again.
        assertNull(shadowOf(scanner.get()).getNextStartedActivity());
        assertTrue(scanner.get().isFinishing());

        Activity next = startScanner().get();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
