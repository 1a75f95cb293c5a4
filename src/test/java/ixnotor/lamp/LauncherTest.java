/*
 * Robolectric tests of the launcher's permission flow. launch prepares the fake device, checks
 * that the manifest has exactly one launcher (ActivityV23) and starts it. answer feeds back a
 * camera result under the request code the activity used. opened drains the started-activity
 * queue, looking for MainActivityNewView. The tests set the permission state before or after
 * launch to cover the granted, refused, already-granted and reason-first paths.
 */
package ixnotor.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher asks for the camera and hands over to the flashlight screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() throws Exception {
        Start.device(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Fails when the manifest declares no launcher or more than one, before the first is used.
        assertEquals(1, launchers.size());
        assertEquals(ActivityV23.class.getName(), launchers.get(0).activityInfo.name);
        return Robolectric.buildActivity(ActivityV23.class, main).setup().get();
    }

    private static void answer(Activity gate, int result) {
        assertEquals(Manifest.permission.CAMERA, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        // Reuses the request code the activity sent, so the result matches its pending request.
        gate.onRequestPermissionsResult(shadowOf(gate).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{result});
    }

    /** Whether the gate started the flashlight screen; the permission dialog is started too. */
    private static boolean opened(Activity gate) {
        // getNextStartedActivity removes each intent as it is read, so a second call on the same
        // gate sees only later starts.
        for (Intent next; (next = shadowOf(gate).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivityNewView.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void grantedOpensTheFlashlight() throws Exception {
        Activity gate = launch();
        // Grants in the shadow as well, so a later checkSelfPermission agrees with the result
        // passed in.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(gate, PackageManager.PERMISSION_GRANTED);
        assertTrue(opened(gate));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void refusedStays() throws Exception {
        Activity gate = launch();
        answer(gate, PackageManager.PERMISSION_DENIED);
        assertFalse(opened(gate));
        assertFalse(gate.isFinishing());
    }

    @Test
    public void grantedEarlierGoesStraightOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity gate = launch();
        // No recorded request means the held permission was detected and the flow went straight
        // on.
        assertNull(shadowOf(gate).getLastRequestedPermission());
        assertTrue(opened(gate));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void reasonDueIsShownBeforeAsking() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity gate = launch();
        // With a reason due, nothing is requested until the dialog's OK is clicked.
        assertNull(shadowOf(gate).getLastRequestedPermission());
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.runtime_permissions_txt), shadowOf(reason).getMessage().toString());
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work on the main looper, so the request exists before it is
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        answer(gate, PackageManager.PERMISSION_GRANTED);
        assertTrue(opened(gate));
    }
}
