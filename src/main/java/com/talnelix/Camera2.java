/*
 * Runs Android camera2 capture on its own looper thread and hands each 640x480 YUV frame's three
 * planes to a native method, along with a mirror flag and a rotation in degrees. open() records
 * that the camera is wanted, and tryCameraOpen either launches a permission screen or posts an
 * open runnable to the camera thread. The device callback then builds an ImageReader, a preview
 * request and a session, and the session callback starts the repeating request through
 * updateSession. close() posts its teardown to the same thread, so it runs after any open already
 * queued there. No device is opened until setActivity has supplied an Activity, which also
 * provides display rotation and permission handling.
 */
package com.talnelix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@SuppressLint("NewApi")
public class Camera2
{
    /**
     * The context is used for system services, permission checks and resources. The activity
     * supplies the display rotation and launches or finishes the permission screen.
     */
    private Context mContext = null;
    private Activity mActivity = null;

    private CameraManager mCameraManager = null;
    private CameraThread mCameraThread = null;
    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mSession = null;
    private CaptureRequest.Builder mRequestBuilder = null;
    private ImageReader mImageReader = null;

    /**
     * Desired state, written by open() and close() on the caller's thread. onOpened reads it to
     * discard a device that arrives after close().
     */
    private boolean mCameraShouldBeOpen = false;
    private boolean mUseFrontCamera = false;
    private boolean mMirrorFrames = false;
    private boolean mEnabled = true;
    private boolean mTorchActive = false;
    /**
     * Allows one permission request per activity. A second attempt while permission is still
     * missing finishes the activity instead. setActivity resets it.
     */
    private boolean mTriedPermissionThisActivity = false;

    /**
     * Degrees from 0 to 359, computed when a camera is opened and passed with every frame to
     * processData.
     */
    private int mCameraRotation = 0;

    /**
     * Owns the looper that runs every camera operation. mHandler stays null until run() has
     * executed; the Camera2 constructor waits for that before anything can post to it.
     */
    class CameraThread extends Thread
    {
        public Handler mHandler = null;
        private Runnable mOnStarted = null;
                
        public CameraThread(Runnable onStarted)
        {
            mOnStarted = onStarted;
        }
        
        @Override
        public void run()
        {
            // prepare() must come before new Handler(), since the no-argument Handler binds to the
            // current thread's looper and would fail without one.
            Looper.prepare();
            
            mHandler = new Handler();
            
            // onStarted runs only after mHandler is assigned, so the constructor's latch opens
            // once posting is possible. loop() then blocks for the life of the thread.
            if (mOnStarted != null) mOnStarted.run();
            
            Looper.loop();
        }
    }

    /**
     * Passed to openCamera from the camera thread with a null handler, so these callbacks run on
     * that thread's looper.
     */
    class DeviceStateCallback extends CameraDevice.StateCallback
    {
        @Override
        public void onDisconnected(CameraDevice camera)
        {
            // The device is gone; closing it and clearing the fields lets a later open start over.
            camera.close();
            mSession = null;
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
        }

        @Override
        public void onOpened(CameraDevice camera)
        {
            // close() came before this callback, or another open already gave a device.
            if (!mCameraShouldBeOpen || mCameraDevice != null)
            {
                camera.close();
                return;
            }

            try
            {
                mCameraDevice = camera;
                // Holds at most two images at once. Each acquired image must be closed before the
                // reader can deliver more.
                mImageReader = ImageReader.newInstance(640,480,ImageFormat.YUV_420_888,2);
                // A null handler binds the listener to the current looper, which is the camera
                // thread, so frames are processed there.
                mImageReader.setOnImageAvailableListener(new ImageCallback(), null);                
                // The reader's surface is both the only request target and the only session
                // output; a request's targets must be among its session's outputs.
                mRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> list = new ArrayList<Surface>();
                list.add(mImageReader.getSurface());
                mRequestBuilder.addTarget(list.get(0));
                camera.createCaptureSession(list, new SessionStateCallback(), null);
            }
            catch (Exception e)
            {
                Log.e("ASG", "Unable to create camera session");
                // Closing and clearing the device lets a later tryCameraOpen try again, because
                // the open runnable returns early while mCameraDevice is set.
                camera.close();
                mCameraDevice = null;
            }
        }
    }

    class ImageCallback implements ImageReader.OnImageAvailableListener
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            // Returns the newest queued image and drops older ones, or null when none is ready.
            Image img = reader.acquireLatestImage();
            
            if (img != null)
            {
                Image.Plane[] planes = img.getPlanes();
            
                // YUV_420_888 gives the planes in Y, U, V order. Row strides can exceed the
                // 640-pixel width, so they are passed along with each buffer.
                if (planes != null && planes.length == 3)
                {
                    ByteBuffer y = planes[0].getBuffer();
                    int ystride = planes[0].getRowStride();
                    ByteBuffer u = planes[1].getBuffer();
                    int ustride = planes[1].getRowStride();
                    int upstride = planes[1].getPixelStride();
                    ByteBuffer v = planes[2].getBuffer();
                    int vstride = planes[2].getRowStride();

                    // Runs synchronously on the camera thread. The buffers belong to the image and
                    // are valid only until img.close(), so the native side must finish with them
                    // before returning.
                    Camera2.this.processData(y, ystride, u, ustride, upstride, v, vstride, mMirrorFrames, mCameraRotation);
                
                    img.close();
                }
            }
        }
    }

    class SessionStateCallback extends CameraCaptureSession.StateCallback
    {
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            // The session is stored first because updateSession does nothing while mSession is
            // null.
            mSession = session;
            
            updateSession();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            mSession = null;
        }
    }
    
    /**
     * Pairs a camera id with its characteristics, so the open runnable can read the sensor
     * orientation without a second lookup.
     */
    private class CameraInfo
    {
        String id;
        CameraCharacteristics info;
    }
    
    public Camera2(Context context)
    {
        mContext = context;
        
        // A count of one: the open runs once from the new thread's run() and releases the waiting
        // constructor.
        final CountDownLatch started = new CountDownLatch(1);
        
        mCameraThread = new CameraThread(new Runnable() {    
            @Override
            public void run() { started.countDown(); }
        });
        mCameraThread.start();
        
        // open() and close() post to the thread's handler at once, so wait until run() has made it.
        try { started.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public void open()
    {
        // Set before trying, so that a device delivered later to onOpened is kept rather than
        // closed.
        mCameraShouldBeOpen = true;
        tryCameraOpen();
    }
    
    public void setActivity(Activity activity)
    {
        // Each new activity gets its own permission attempt. If open() was already called, the
        // camera opens now.
        mActivity = activity;
        mTriedPermissionThisActivity = false;

        tryCameraOpen();
    }
    
    /**
     * Does nothing until open() has been called and an activity has been set; whichever comes
     * second triggers the open. Without the camera permission, the first attempt per activity
     * launches PermissionsActivity and the next one finishes the activity. With permission
     * granted, it posts the real open to the camera thread.
     */
    public void tryCameraOpen()
    {
        if (mCameraShouldBeOpen && mActivity != null)
        {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                if (!mTriedPermissionThisActivity)
                {
                    String pkg = mContext.getPackageName();
                    Resources res = mContext.getResources();
                    
                    // String resources are looked up by name. If either is absent, getIdentifier
                    // gives 0 and getString throws.
                    int titleId = res.getIdentifier("erCameraPermissionRequired", "string", pkg);
                    int descriptionId = res.getIdentifier("erCameraPermissionDetail", "string", pkg);
        
                    // Set before launching, so a later call while permission is still missing
                    // finishes the activity instead of asking again.
                    mTriedPermissionThisActivity = true;
                    
                    Intent i = new Intent(mActivity, PermissionsActivity.class);
                    i.putExtra("title", res.getString(titleId));
                    i.putExtra("description", res.getString(descriptionId));
                    i.putExtra("permission", Manifest.permission.CAMERA);

                    mActivity.startActivity(i);
                }
                else
                {
                    mActivity.finish();
                }
            }
            else
            {
                mCameraThread.mHandler.post
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // A device or session already exists. This lets duplicate posts,
                                // such as from open() followed by setActivity, open only one
                                // device.
                                if (mSession != null || mCameraDevice != null) return;

                                if (mCameraManager == null) mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                            
                                CameraInfo camera = getCameraFacing(mUseFrontCamera ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
                            
                                if (camera == null)
                                {
                                    Log.e("ASG", "Unable to find suitable camera");
                                    return;
                                }
                            
                                int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation(), degrees = 0;

                                switch (rotation)
                                {
                                    case Surface.ROTATION_0 :
                                        degrees = 0;
                                        break;
                                
                                    case Surface.ROTATION_90 :
                                        degrees = 90;
                                        break;
                                
                                    case Surface.ROTATION_180 :
                                        degrees = 180;
                                        break;
                                
                                    case Surface.ROTATION_270 :
                                        degrees = 270;
                                        break;
                                }
                            
                                // Adds 90 degrees to the display rotation. ROTATION_0 gives 90,
                                // and ROTATION_270 gives (270+90)%360 = 0.
                                degrees = (degrees + 90) % 360;
                            
                                // Unboxed from Integer; the value is a multiple of 90 in the range
                                // 0 to 270.
                                int sensorOrientation = camera.info.get(CameraCharacteristics.SENSOR_ORIENTATION);

                                // A front sensor's orientation is reflected. For example, 270
                                // becomes 90, and 0 becomes (360-0)%360 = 0.
                                if (mUseFrontCamera) sensorOrientation = (360 - sensorOrientation) % 360;
                            
                                mMirrorFrames = mUseFrontCamera;

                                // Adding 360 keeps the result non-negative. A back sensor at 90
                                // with ROTATION_0 gives (90-90+360)%360 = 0. A front sensor at 270
                                // (reflected to 90) with ROTATION_90 gives (90-180+360)%360 = 270.
                                mCameraRotation = (sensorOrientation - degrees + 360) % 360;

                                // A null handler delivers DeviceStateCallback on this camera
                                // thread. Any failure to open, including a refused permission, is
                                // only logged.
                                mCameraManager.openCamera(camera.id, new DeviceStateCallback(), null);
                            }
                            catch (Exception e)
                            {
                                Log.e("ASG", "Unable to open camera");
                            }
                        }
                    }
                );
            }
        }
    }
    
    /**
     * The flag is cleared at once, but the release happens on the camera thread, after any open
     * runnable already queued there. The session is closed before its device, and the image reader
     * last.
     */
    public void close()
    {
        mCameraShouldBeOpen = false;
        mCameraThread.mHandler.post
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (mSession != null)
                    {
                        mSession.close();
                        mSession = null;
                    }
            
                    if (mCameraDevice != null)
                    {
                        mCameraDevice.close();
                        mCameraDevice = null;
                    }

                    if (mImageReader != null)
                    {
                        mImageReader.close();
                        mImageReader = null;
                    }
                }        
            }
        );
    }
    
    /**
     * Acts only when the choice changes. close() queues the teardown before open() queues the new
     * open, so the old device is released first.
     */
    private void useFrontCamera(boolean useFront)
    {
        if (mUseFrontCamera != useFront)
        {
            mUseFrontCamera = useFront;
            close();
            open();
        }
    }
    
    
    /**
     * Reports whether the first back-facing camera in the id list has a flash. It returns false
     * when there is no back camera or when access fails.
     */
    private boolean hasTorch()
    {
        if (mCameraManager == null) mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try
        {
            String[] cameras = mCameraManager.getCameraIdList();

            for (String cam : cameras) 
            {
                CameraCharacteristics info = mCameraManager.getCameraCharacteristics(cam);

                int facing = info.get(CameraCharacteristics.LENS_FACING);

                if (facing == CameraMetadata.LENS_FACING_BACK) 
                {
                    return info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
        }
        catch (CameraAccessException e)
        {
        }
        
        return false;
    }
    
    private void useTorch(boolean torch)
    {
        // The flag is written on the caller's thread and read by updateSession on the camera
        // thread, where it runs in order with the session callbacks.
        mTorchActive = torch;

        mCameraThread.mHandler.post
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    updateSession();
                }
            }
        );
    }
    
    
    /**
     * Re-issues the repeating capture request with the current torch setting,
     * if a session exists and capturing is enabled.
     */
    public void updateSession()
    {
        if (mSession != null && mEnabled)
        {
            try
            {
                // Set on the shared builder, so every later rebuild keeps the torch state.
                // setRepeatingRequest replaces the previous repeating request.
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, mTorchActive ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                mSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
            }
            catch (Exception e)
            {
                Log.e("ASG", "Unable to start camera stream");
                // After a failure updateSession does nothing, because the session field is
                // cleared.
                mSession = null;
            }

        }
    }
    
    /**
     * Counts only a front camera that also lists YUV_420_888 output sizes.
     */
    boolean hasFrontCamera()
    {
        return getCameraFacing(CameraMetadata.LENS_FACING_FRONT) != null;
    }
    
    /**
     * Returns the first camera in the id list whose facing matches and that lists YUV_420_888
     * output sizes. It returns null if no camera qualifies or if access fails.
     */
    private CameraInfo getCameraFacing(int facing)
    {
        if (mCameraManager == null) mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    
        try
        {
            String[] cameras = mCameraManager.getCameraIdList();

            for (String cam : cameras) 
            {
                CameraCharacteristics info = mCameraManager.getCameraCharacteristics(cam);

                // The Integer is unboxed for the comparison with the int facing constant.
                if (info.get(CameraCharacteristics.LENS_FACING) == facing) 
                {
                    StreamConfigurationMap configs = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] sizes = configs.getOutputSizes(ImageFormat.YUV_420_888);
                
                    if (sizes != null)
                    {
                        CameraInfo ci = new CameraInfo();
                        
                        ci.id = cam;
                        ci.info = info;
                        
                        return ci;
                    }
                }
            }
        }
        catch (CameraAccessException e)
        {
        }
        
        return null;
    }
        
    /**
     * Implemented in native code and called once per frame on the camera thread, with strides in
     * bytes and rotation in degrees.
     */
    private native void processData(ByteBuffer ybuf, int ystride, ByteBuffer ubuf, int ustride, int upstride, ByteBuffer vbuf, int vstride, boolean mirror, int rotation);
}
