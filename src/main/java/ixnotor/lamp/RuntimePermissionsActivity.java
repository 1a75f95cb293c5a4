/*
 * Base for screens that need runtime permissions. requestAppPermissions checks what is held, then
 * asks Android either directly or after a reason dialog, and remembers the request code. The
 * framework later calls onRequestPermissionsResult, which reports one granted flag to the
 * subclass, but only for that code. Only one request code is tracked at a time, so a second
 * request replaces the first one's code.
 */
package ixnotor.lamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Screen that asks for runtime permissions and reports the answer to onPermissionsGranted. Where
 * Android says a reason is due, the reason text is shown first and its OK asks.
 */
public abstract class RuntimePermissionsActivity extends AppCompatActivity {
    private int requestCode;

    public abstract void onPermissionsGranted(boolean granted);

    public void requestAppPermissions(final String[] permissions, int stringId, final int requestCode) {
        this.requestCode = requestCode;
        boolean held = true;
        boolean rationale = false;
        for (String permission : permissions) {
            // held stays true only if every permission is granted; rationale becomes true if any
            // one of them needs a reason.
            held &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        // Nothing to ask: the subclass's onResume goes on by itself.
        if (held) return;
        if (rationale) {
            new AlertDialog.Builder(this).setMessage(stringId)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(RuntimePermissionsActivity.this, permissions, requestCode);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code go only to super and never reach
        // onPermissionsGranted.
        if (requestCode != this.requestCode) return;
        // An empty result array counts as refused; otherwise every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        onPermissionsGranted(granted);
    }
}
