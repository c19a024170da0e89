/*
 * Robolectric tests of registration and device identity, each built on its own AndroidHost.
 * Calling init(alias) and then host.runStartedServices() registers with the local push server; the
 * test then checks the fields the server recorded and the REGISTRATION broadcast. Other tests
 * cover how the install ID, alias and device ID are kept or derived. The last test covers the
 * permission flow through PermissionActivity when READ_PHONE_STATE is denied.
 */
package ir.alletix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import ir.alletix.PermissionActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Device IDs are compared as the SHA-1 of their UTF-8 bytes in hex. BigInteger(1, ...) reads
     * the digest as positive, and %040X pads it to 40 uppercase hex digits, so a digest that
     * starts with zero bytes keeps its full length.
     */
    private static String sha1(String code) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(code.getBytes("UTF-8"));
        return String.format("%040X", new BigInteger(1, sha1));
    }

    @Test
    public void initRegistersTheDeviceAndBroadcastsItsId() throws Exception {
        AndroidHost host = new AndroidHost(AndroidHost.APP_ID);
        AlletixCloudService cloud = AlletixCloudService.getInstance(host.app);

        // The broadcast and the server entry are checked only after the started services have run
        // following init.
        cloud.init("alice");
        host.runStartedServices();

        Intent registration = host.broadcast(AndroidHost.APP_ID + ".REGISTRATION");
        assertEquals(cloud.getInstallId(), registration.getStringExtra("register_id"));
        Map<String, String> sent = AndroidHost.server().registrations.get(cloud.getInstallId());
        // The did field is sent hashed, as uppercase SHA-1 hex, not as the raw device ID.
        assertEquals(sha1("356938035643809"), sent.get("did"));
        assertEquals("alice", sent.get("alias"));
        assertEquals(cloud.getInstallId(), sent.get("iid"));
    }

    @Test
    public void appIdTheServerDoesNotKnowIsReported() throws Exception {
        // The server does not know the app ID "UNKNOWN", so it answers 403 and an empty token.
        AndroidHost host = new AndroidHost("UNKNOWN");

        AlletixCloudService.getInstance(host.app).init("alice");
        host.runStartedServices();

        Intent registration = host.broadcast("UNKNOWN.REGISTRATION");
        // On failure the REGISTRATION broadcast carries type 4 and the REGISTER_NOT_SUCCESSFULL
        // error, and no token is stored in the SECURE_DB preferences.
        assertEquals(4, registration.getIntExtra("type", 0));
        assertEquals(ErrorCodes.REGISTER_NOT_SUCCESSFULL, registration.getIntExtra("error", 0));
        assertNull(host.app.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE).getString(Constants.TOKEN, null));
    }

    @Test
    public void identityRules() throws Exception {
        AndroidHost host = new AndroidHost(AndroidHost.APP_ID);
        AlletixCloudService cloud = AlletixCloudService.getInstance(host.app);
        String installId = cloud.getInstallId();
        // Before any init, the install ID already exists as 32 uppercase hex digits.
        assertTrue(installId.matches("[0-9A-F]{32}"));

        // A second init with "bob" does not replace the first alias. After a new AndroidHost is
        // built for the same app, the same install ID and the alias "alice" are read back.
        cloud.init("alice");
        cloud.init("bob");
        host = new AndroidHost(AndroidHost.APP_ID);
        cloud = AlletixCloudService.getInstance(host.app);
        assertEquals(installId, cloud.getInstallId());
        assertEquals("alice", cloud.getAlias());

        // With READ_PHONE_STATE denied, running the started services opens PermissionActivity
        // instead of registering, so the server holds no entry for the install ID.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        host.runStartedServices();
        AndroidHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(PermissionActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AndroidHost.server().registrations.containsKey(installId));
    }

    @Test
    public void withoutAnImeiTheAndroidIdNamesTheDevice() throws Exception {
        AndroidHost host = new AndroidHost(AndroidHost.APP_ID);
        // When the telephony service reports no device ID, ANDROID_ID is used instead, hashed the
        // same way.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3ac0a1b2c3d4e5");

        assertEquals(sha1("5d3ac0a1b2c3d4e5"), AlletixCloudService.getInstance(host.app).getDeviceID());
    }

    @Test
    public void permissionActivityAsksAgainAfterRationaleAndRunsInitOnGrant() throws Exception {
        AndroidHost host = new AndroidHost(AndroidHost.APP_ID);
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // When no rationale is needed, the activity requests the permission at once, with request
        // code 16.
        PermissionActivity first = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(16, shadowOf(first).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(first).getLastRequestedPermission().requestedPermissions);

        // When a rationale should be shown, the activity requests nothing until the dialog's
        // positive button is clicked. The main looper is then idled so the work queued by the
        // click runs.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // This simulates the user granting the permission. The activity finishes, and once the
        // started services run, the registration reaches the server; the closing await is the
        // test's only check of that.
        activity.onRequestPermissionsResult(16, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        host.runStartedServices();
        Map<String, Map<String, String>> registrations = AndroidHost.server().registrations;
        AndroidHost.await(() -> registrations.containsKey(AlletixCloudService.getInstance(host.app).getInstallId()));
    }
}
