/*
 * Runs the scanner end to end the way an embedding app would, printing each step as a [host] line.
 * First come compatibility and content preload through VelvaroEmbed. Next come the camera
 * permission prompt after a denied start, then camera streaming and one processed frame through
 * CameraRig's fake camera. Touch and key input follow, then one hand-driven frame, and finally
 * camera release and restart across pause and resume. Each CameraRig.await names the condition it
 * waits for. The test has no assertions, so it fails only when a step throws.
 */
package com.velvaro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraMetadata;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.talnelix.CameraRig;
import com.talnelix.MySurface;
import com.talnelix.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner as a host app starts it, under Robolectric with its camera shadows as the device:
 * mvn -q test -Dtest=ScannerHost. Lines starting with [engine] come from the engine's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerHost
{
    // Straight to stderr, as the engine writes, so that both keep their order.
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

    private static void say(String line)
    {
        OUT.println("[host] " + line);
    }

    @Test
    public void run()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Declares the camera feature before the compatibility check runs.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        CameraRig.addCamera("0", CameraMetadata.LENS_FACING_BACK, 90);
        say("compatible: " + VelvaroEmbed.isCompatible(app));

        VelvaroEmbed.preloadContent(app, "demo.pack", "demo", 1);
        // File.length() is 0 for a file that does not exist, so this line also shows whether the
        // preload installed anything.
        say("preloaded: " + new File(app.getFilesDir(), "demo").length() + " bytes under 'demo'");

        // Denied before the scanner starts, so the next activity it starts is the prompt read
        // below.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // asSubclass throws ClassCastException if the class from VelvaroEmbed is not an Activity.
        Class<? extends Activity> scannerClass = VelvaroEmbed.getZapcodeClassForIntent().asSubclass(Activity.class);
        ActivityController<? extends Activity> scanner = Robolectric.buildActivity(scannerClass, new Intent(app, scannerClass)).setup();
        say("started " + scannerClass.getSimpleName());

        Intent prompt = shadowOf(scanner.get()).getNextStartedActivity();
        // The prompt is built from the very intent the scanner sent, so its title and description
        // extras are the scanner's.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, prompt).setup().get();
        say("prompt: '" + prompt.getStringExtra("title") + "' - " + prompt.getStringExtra("description"));
        // The shadow grant comes before the result callback, so any permission check made inside
        // the callback already sees CAMERA granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        say("camera permission granted, prompt finished: " + permissions.isFinishing());

        // The camera stream is awaited only after this pause and resume that follow the grant.
        scanner.pause().resume();
        CameraRig.await("camera stream", () -> CameraRig.sRequest != null);
        say("camera streaming to " + CameraRig.sOutputs.size() + " surface");

        CameraRig.postFrame();
        // A frame counts as processed once the rig holds the last image and that image has been
        // closed.
        CameraRig.await("frame", () -> CameraRig.sLastImage != null && CameraRig.lastImageClosed());
        say("frame processed");

        MySurface surface = (MySurface) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
        // A single-pointer down at (120, 340) with meta state 0.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 340, 0));
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        say("touched at (120,340), typed z and backspace");

        surface.afterFrame(() -> say("after-frame callback ran"));
        // Robolectric runs no GL thread, so the renderer callbacks are called here in GL order.
        // The after-frame callback prints during the draw.
        surface.mRenderer.onSurfaceCreated(null, null);
        surface.mRenderer.onSurfaceChanged(null, 480, 800);
        surface.mRenderer.onDrawFrame(null);

        scanner.pause();
        // Waits until CameraRig has recorded two events after the pause, then prints them.
        CameraRig.await("camera release", () -> CameraRig.sEvents.size() == 2);
        say("paused: " + CameraRig.sEvents);
        scanner.resume();
        CameraRig.await("camera stream", () -> CameraRig.sRequest != null);
        say("resumed, camera streaming again");
        // Tears the scanner down through pause, stop and destroy, in lifecycle order.
        scanner.pause().stop().destroy();
    }
}
