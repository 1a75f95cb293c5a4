/*
 * device() is the fixture the other test classes call too, so they all run against the same flash
 * camera and sticky battery state. start() resolves the launcher from the manifest, then answers a
 * pending camera request by calling onRequestPermissionsResult directly. It then launches the
 * first activity the launcher started inside this package, and draws that activity's decor view
 * into an ARGB bitmap before writing it out.
 */
package ixnotor.lamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Starts the app as a device would: a back camera with a flash and a battery at 80 %, the launcher
 * from the manifest, the camera permission granted in its dialog. Saves the screen that the
 * launcher hands over to as target/screen.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device(app);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher found; LauncherTest checks that there is exactly one.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = launch(Class.forName(launcher.activityInfo.name), main);

        // A recorded request means the launcher is waiting. Granting in the shadow first keeps
        // checkSelfPermission consistent with the result passed in.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents for other packages are skipped, and only the first one for this app is
            // launched. If there is none, the launcher itself is drawn.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                activity = launch(Class.forName(next.getComponent().getClassName()), next);
                break;
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getName());
        System.out.println(png.getAbsolutePath());
    }

    /** The device's part: a flash camera for both camera APIs and a battery state. */
    static void device(Application app) {
        // MyCameraDeviceStateCallback.init picks camera "0" because its FLASH_INFO_AVAILABLE is
        // true.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Also declares the camera-flash system feature, for checks made through PackageManager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // A sticky broadcast stays stored, so a battery receiver registered later still gets this
        // discharging 80 % at once. With 11 frames, BatteryReceiver would show frame 8.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Class<?> type, Intent intent) {
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        // Idles the main looper so that work posted during start-up, such as camera callbacks and
        // broadcasts, runs before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
