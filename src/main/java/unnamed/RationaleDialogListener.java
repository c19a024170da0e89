/*
 * Click handler for the dialog that explains the phone-state permission. Pressing the button asks
 * Android for READ_PHONE_STATE again, and the answer comes back to the activity's
 * permission-result callback with request code 16.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * The rationale dialog's button: asks for READ_PHONE_STATE again.
 */
public class RationaleDialogListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    public RationaleDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 16);
    }
}
