/*
 * Asks for the CAMERA runtime permission through RuntimePermissionsActivity, with request code 20
 * and a rationale string. Once the permission is held, it opens MainActivityNewView and finishes
 * itself.
 */
package ixnotor.lamp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

public class ActivityV23 extends RuntimePermissionsActivity{
    private static final int REQUEST_PERMISSIONS = 20;
    Intent intent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new_view);
        super.requestAppPermissions(new
                        String[] { Manifest.permission.CAMERA
                },
                R.string.runtime_permissions_txt,
                REQUEST_PERMISSIONS);
        intent =  new Intent(this, MainActivityNewView.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission that is already held leads straight to
        // MainActivityNewView and this screen closes.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED ) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPermissionsGranted(boolean granted) {
        // A false result leaves this screen showing.
        if(granted){
            startActivity(intent);
            finish();
        }
    }
}
