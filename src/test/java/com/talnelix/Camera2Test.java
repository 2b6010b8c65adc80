/*
 * Tests Camera2, which works on a thread of its own, against CameraRig's camera. Each test grants
 * camera permission and loads the engine so frames have somewhere to go. It then opens, switches
 * or closes the camera and waits with CameraRig.await for the effect. Private switches and fields
 * are reached by reflection, and a new request is detected by nulling CameraRig.sRequest before
 * the call.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Camera2Test
{
    private Activity mActivity;

    @Before
    public void setUp()
    {
        CameraRig.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SceneGraph.initialize(mActivity, "Camera2Test");
    }

    private Camera2 openCamera()
    {
        Camera2 camera = new Camera2(mActivity);
        camera.setActivity(mActivity);
        camera.open();
        // Returns only once the session's repeating request exists, so callers act on a running
        // camera.
        CameraRig.await("repeating request", () -> CameraRig.sRequest != null);
        return camera;
    }

    @Test
    public void framesReachTheEngineWithTheTorchRequestedAndCloseReleasesSessionThenDevice()
    {
        CameraRig.addCamera("0", CameraMetadata.LENS_FACING_BACK, 90);
        Camera2 camera = openCamera();
        // The first request asks for the flash to be off.
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) CameraRig.sRequest.get(CaptureRequest.FLASH_MODE));

        CameraRig.postFrame();
        // Waits until an image has had its planes built and has then been closed.
        CameraRig.await("frame handed to processData and closed", () -> CameraRig.sLastImage != null && CameraRig.lastImageClosed());

        // Cleared so that the await below sees the torch request and not the first one.
        CameraRig.sRequest = null;
        ReflectionHelpers.callInstanceMethod(camera, "useTorch", ClassParameter.from(boolean.class, true));
        CameraRig.await("torch request", () -> CameraRig.sRequest != null);
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) CameraRig.sRequest.get(CaptureRequest.FLASH_MODE));

        camera.close();
        CameraRig.await("release", () -> CameraRig.sEvents.size() == 2);
        assertEquals(Arrays.asList("session closed", "device closed"), CameraRig.sEvents);
    }

    @Test
    public void rotationFollowsDisplayAndSensorAndTheFrontCameraIsMirrored()
    {
        CameraRig.addCamera("0", CameraMetadata.LENS_FACING_BACK, 90);
        CameraRig.addCamera("1", CameraMetadata.LENS_FACING_FRONT, 90);
        shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        Camera2 camera = openCamera();
        // With the display at ROTATION_90, the back camera with sensor 90 gives 270 and is not
        // mirrored. After the switch, the front camera with sensor 90 gives 90 and is mirrored.
        assertEquals(270, (int) ReflectionHelpers.getField(camera, "mCameraRotation"));
        assertEquals(false, ReflectionHelpers.getField(camera, "mMirrorFrames"));

        CameraRig.sRequest = null;
        ReflectionHelpers.callInstanceMethod(camera, "useFrontCamera", ClassParameter.from(boolean.class, true));
        CameraRig.await("front camera request", () -> CameraRig.sRequest != null);
        // Switching cameras releases the old session and then the old device before the new
        // request.
        assertEquals(Arrays.asList("session closed", "device closed"), CameraRig.sEvents);
        assertEquals(90, (int) ReflectionHelpers.getField(camera, "mCameraRotation"));
        assertEquals(true, ReflectionHelpers.getField(camera, "mMirrorFrames"));
    }

    @Test
    public void aCloseBeforeTheCameraHasOpenedReleasesItWhenItOpens()
    {
        CameraRig.addCamera("0", CameraMetadata.LENS_FACING_BACK, 90);
        Camera2 camera = new Camera2(mActivity);
        camera.setActivity(mActivity);

        // Holds the camera thread, so that close() comes before the camera has opened.
        final CountDownLatch hold = new CountDownLatch(1);
        Camera2.CameraThread thread = ReflectionHelpers.getField(camera, "mCameraThread");
        // This task is queued first and blocks the camera thread, so the work posted by the open
        // and close calls below waits behind it.
        thread.mHandler.post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        camera.open();
        camera.close();
        hold.countDown();

        CameraRig.await("device closed", () -> CameraRig.sEvents.contains("device closed"));
        // Once the thread is released, the device is closed and no repeating request was ever set.
        assertEquals(null, CameraRig.sRequest);
    }

    @Test
    public void aNewCameraCanBeClosedAtOnce()
    {
        // The camera thread's handler must exist before the constructor returns.
        for (int i = 0; i < 20; i++) new Camera2(mActivity).close();
    }
}
