/*
 * Asks the user for the phone-state permission as soon as the activity is created, either through
 * a non-cancelable warning dialog or straight through the system prompt. When the result arrives,
 * one granted entry starts the push service singleton through init, and any other result ends the
 * whole process. Either way the activity then finishes itself.
 */
package ir.alletix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import ir.alletix.service.AlletixCloudService;
import ir.alletix.service.Constants;

import unnamed.RationaleDialogListener;

public class PermissionActivity extends Activity {

    /**
     * When the platform reports that a rationale is due, only the dialog is shown here and its
     * button handler decides what follows; otherwise the system prompt opens with request code 16.
     */
    private void requestPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {
            new AlertDialog.Builder(this)
                    .setTitle("دسترسی")
                    .setMessage("مشکلی بروز کرد. دسترسی صادر نشد.")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new RationaleDialogListener(this))
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .show();
        } else {
            // Request the phone state permission directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 16);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPhoneStatePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code and permission names are not checked, so any result with exactly one
        // granted entry counts as success; an empty array, as from a cancelled prompt, takes the
        // deny branch.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                Log.i(Constants.ALLETIX_LOGGER_TAG, "permission acquired.");
                // Any exception from starting the service is only printed, and finish still runs.
                AlletixCloudService.getInstance(getApplicationContext()).init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Log.i(Constants.ALLETIX_LOGGER_TAG, "permission denied.");
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        finish();
    }
}
