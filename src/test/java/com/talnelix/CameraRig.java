/*
 * Supports the camera tests. Three Robolectric shadows record in static fields what the camera was
 * asked and when it was released, and addCamera registers a camera with the application's
 * CameraManager. postFrame, lastImageClosed and await let tests make a frame and wait on the
 * camera thread. Tests call reset first, because the static fields live across tests, and call
 * addCamera before Camera2 opens. postFrame also needs a session's outputs.
 */
package com.talnelix;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera device for tests and examples: Robolectric's camera shadows, with the two gaps of
 * 4.18.1 filled (a session for a null handler, and image planes), and what the camera was asked.
 * The shadows are listed in robolectric.properties so that every test shares one sandbox.
 */
public class CameraRig
{
    /** Releases in order, as "session closed" and "device closed". */
    public static final List<String> sEvents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the surfaces of the last capture session, and postFrame draws on the first of them.
     */
    public static volatile List<Surface> sOutputs = null;
    /**
     * Holds the last repeating request. Tests set it to null and wait for it to be set again,
     * which detects a new request.
     */
    public static volatile CaptureRequest sRequest = null;
    /**
     * Holds the last image whose planes were built.
     */
    public static volatile android.media.Image sLastImage = null;

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl
    {
        // Real Android posts to the caller's looper when the handler is null.
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException
        {
            sOutputs = outputs;
            // Substituting a handler on the caller's looper keeps a null handler from reaching the
            // shadow. When that looper is the main one, await's idling runs the session callbacks.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        @Override
        protected void close()
        {
            // Only releases made on the tests' own threads are recorded, and the tests compare the
            // order of these entries.
            if (!finalizing()) sEvents.add("device closed");
            super.close();
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl
    {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException
        {
            // The request is recorded before the shadow handles it, so a waiting test sees each
            // new request, including ones for the torch or another camera.
            sRequest = request;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected void close()
        {
            if (!finalizing()) sEvents.add("session closed");
            super.close();
        }
    }

    /** Gives each YUV image three planes over direct buffers. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Image extends ShadowImageReader.ShadowSurfaceImage
    {
        @RealObject
        private android.media.Image mImage;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long timestamp) throws Exception
        {
            // The plane class and its constructor are private, so they are found and opened by
            // reflection.
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(mImage.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);

            // For the 640x480 size from addCamera, the luma plane has row stride 640 and 307200
            // bytes. The two chroma planes each have row stride 320 and 76800 bytes, and all three
            // have pixel stride 1.
            int w = getWidth(), h = getHeight();
            Object planes = Array.newInstance(planeClass, 3);
            Array.set(planes, 0, plane.newInstance(mImage, w, 1, ByteBuffer.allocateDirect(w * h)));
            Array.set(planes, 1, plane.newInstance(mImage, w / 2, 1, ByteBuffer.allocateDirect(w * h / 4)));
            Array.set(planes, 2, plane.newInstance(mImage, w / 2, 1, ByteBuffer.allocateDirect(w * h / 4)));
            // Marks this image as the one that lastImageClosed checks.
            sLastImage = mImage;
            return planes;
        }
    }

    /** finalize() closes the devices and sessions of earlier tests again; those are not releases. */
    private static boolean finalizing()
    {
        return Thread.currentThread().getName().equals("Finalizer");
    }

    public static void reset()
    {
        // Without this, a request, image or event left by an earlier test could satisfy the next
        // test's await at once.
        sEvents.clear();
        sOutputs = null;
        sRequest = null;
        sLastImage = null;
    }

    public static void addCamera(String id, int facing, int orientation)
    {
        // The characteristics hold the facing, the sensor orientation, an available flash and a
        // single 640x480 YUV_420_888 output size.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMap configs = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build();

        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, configs);

        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Draws once on the session's surface, as the camera delivers a frame. */
    public static void postFrame()
    {
        // A session must have been created first, because sOutputs is null before that.
        Surface surface = sOutputs.get(0);
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** True once the engine has taken the last frame and Camera2 has closed it. */
    public static boolean lastImageClosed()
    {
        try
        {
            // Any call on a closed Image throws IllegalStateException, so a return here means the
            // image is still open. sLastImage must be set first.
            sLastImage.getTimestamp();
            return false;
        }
        catch (IllegalStateException e)
        {
            return true;
        }
    }

    /** The camera works on its own thread: waits for it, running the main looper meanwhile. */
    public static void await(String what, BooleanSupplier condition)
    {
        // For example, a condition still false 5000 ms from now fails the test with the given
        // name.
        long end = System.currentTimeMillis() + 5000;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Runs tasks posted to the main looper while the camera thread works, such as session
            // callbacks from Device's fallback handler.
            ShadowLooper.idleMainLooper();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // Rethrown unchecked, so callers of await need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
