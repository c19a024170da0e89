/*
 * Keeps one shared object per process that owns the application context, two message stores, a
 * messenger and the connection used to reach the background service. init records an optional
 * alias and then calls startService, which starts and binds the service, asks an already bound
 * service to connect, or rebinds. remoteService and bound are public, and the connection and
 * callback objects are given this instance when they are created. The installation ID, alias and
 * hashed device ID are read from private shared preferences and cached there when first computed.
 */
package ir.alletix.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import ir.alletix.PermissionActivity;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import unnamed.CloudServiceCallback;
import unnamed.CloudServiceConnection;
import unnamed.IncomingHandler;
import unnamed.MessageStore;
import unnamed.NetworkService;
import unnamed.OutgoingMessage;
import unnamed.ServiceCallback;

/**
 * Client-side entry point to the push service. It is a process-wide singleton that starts NCenter,
 * binds to it and calls it in the ":alletix" process.
 */
public class AlletixCloudService {

    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /**
     * Fully qualified name of the service class that is started, bound and stopped below.
     */
    public static final String SERVICE_CLASSNAME = "ir.alletix.service.NCenter";
    /**
     * Appended to the package name to form the process name that isServiceRunning matches.
     */
    public static final String SERVICE_PROCESS_NAME = ":alletix";

    /**
     * Built by the first getInstance call and returned unchanged by every later call.
     */
    private static AlletixCloudService instance;
    private static String installIdCache = null;
    private static String aliasCache = null;
    /**
     * Assigned only in the constructor, which runs once, so every preference lookup, system
     * service and intent uses the first context given.
     */
    private static Context appContext;
    public final MessageStore outbox = new MessageStore();
    public final MessageStore inbox = new MessageStore();
    /**
     * Read by startService to choose between reconnecting and rebinding; nothing in this class
     * assigns it, so it changes only from outside.
     */
    public boolean bound = false;
    /**
     * Each helper receives this instance when it is constructed, and the messenger passes incoming
     * messages to an IncomingHandler built on it.
     */
    ServiceConnection connection = new CloudServiceConnection(this);
    public ServiceCallback callback = new CloudServiceCallback(this);
    public Messenger messenger = new Messenger(new IncomingHandler(this));
    /**
     * Null until assigned from outside this class; every call on it sits inside a try block, so a
     * call made before binding fails quietly and only prints the exception.
     */
    public NetworkService remoteService;

    private AlletixCloudService(Context context) {
        appContext = context;
    }

    /**
     * Matches on the process name (package name plus ":alletix"), so any service running in that
     * process counts as running.
     */
    private boolean isServiceRunning() {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo process : runningServiceInfoList) {
            if ((appContext.getPackageName() + SERVICE_PROCESS_NAME).equals(process.process)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    private String readMacAddress() {
        String result = null;
        // An address containing 02:00:00:00:00:00 yields null; any other loses its colons, e.g.
        // 0A:1B:2C:3D:4E:5F becomes 0A1B2C3D4E5F.
        String macAddress = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        if (!macAddress.contains("02:00:00:00:00:00")) {
            result = macAddress.replace(":", "");
        }
        return result;
    }

    /**
     * Creates a hex string from an array of bytes.
     */
    protected static String bytesToHex(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, e.g. byte -1 becomes
            // 255, which gives F for the high nibble and F for the low one; an empty array yields
            // an empty string.
            int b = bytes[i] & 0xFF;
            hexChars[i * 2] = hexDigits[b >>> 4];
            hexChars[1 + i * 2] = hexDigits[b & 0xF];
        }
        return new String(hexChars);
    }

    public static AlletixCloudService getInstance(Context context) {
        // Only the first call's context is kept; later calls get the same instance, whatever
        // context they pass.
        if (instance == null) {
            instance = new AlletixCloudService(context);
        }
        return instance;
    }

    public boolean addTag(int sequence, String tag) {

        try {
            // Tagging needs the service process to be running, a positive sequence and a tag
            // longer than one character after trimming, so " a " is refused. Any failure,
            // including an exception from the remote call, falls through to the NOT TAGGED log and
            // returns false.
            if (isServiceRunning() && sequence > 0 && tag != null && tag.trim().length() > 1) {
                remoteService.addTag(sequence, tag);
                Log.i(Constants.ALLETIX_LOGGER_TAG, "Tagged: " + tag);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(Constants.ALLETIX_LOGGER_TAG, "NOT TAGGED: " + tag);
        return false;
    }

    public String getAlias() {
        synchronized (this) {
            // Loaded from preferences once it is found; a missing alias leaves the cache null, so
            // preferences are read again on the next call, and init may fill the cache directly.
            if (aliasCache == null) {
                SharedPreferences prefs = appContext.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
                try {
                    aliasCache = prefs.getString(Constants.DEVICE_ALIAS, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return aliasCache;
        }
    }

    @SuppressLint("NewApi")
    protected String getDeviceID() {
        synchronized (this) {
            // On Lollipop and later, without the phone-state permission, this opens
            // PermissionActivity as a new task, stops the service and returns the marker "wait"
            // instead of an ID; that activity's grant path calls init again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Intent permissionActivity = new Intent(appContext, PermissionActivity.class);
                    permissionActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(permissionActivity);
                    stopService();
                    return "wait";
                }
            }

            SharedPreferences prefs = appContext.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
            // A stored hash is returned as is, so the sources below are consulted only until one
            // result has been saved.
            String deviceID = prefs.getString(Constants.DEVICE, null);

            if (deviceID != null) {
                return deviceID;
            }

            String hash = null;
            String code = null;
            try {
                // The telephony device ID is discarded if it contains * or 0000; a null value
                // throws on contains, which is caught and leaves code null.
                code = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (code.contains("*")) {
                    code = null;
                } else if (code.contains("0000")) {
                    code = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each fallback runs only while code is null or shorter than six characters, so the
            // first source giving six or more characters wins; e.g. a five-character serial number
            // is replaced by the Wi-Fi address.
            try {
                // Fall back to the serial number
                if (code == null || code.length() < 6) {
                    code = Build.SERIAL.trim();
                    // Newer platforms report the placeholder "unknown" instead of the serial
                    if (code.equalsIgnoreCase(Build.UNKNOWN)) {
                        code = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Fall back to the Wi-Fi MAC address
                if (code == null || code.length() < 6) {
                    code = readMacAddress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Fall back to the Android ID
                if (code == null || code.length() < 6) {
                    code = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A usable network interface hardware address takes precedence
            try {
                // Runs even when an earlier source succeeded, so a qualifying interface overwrites
                // code. Only address arrays longer than six bytes are considered, and they are
                // read as text; any containing * or 000000 is skipped.
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null && macBytes.length > 6) {
                        String macString = new String(macBytes);
                        if (!macString.contains("*") && !macString.contains("000000")) {
                            code = macString.replace(":", "");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // Hashing needs a non-null code, other than "unknown" in any letter case, with at
                // least five characters. Otherwise the literal "unknown" is returned and nothing
                // is stored, so the next call computes again.
                if (code != null && !code.equalsIgnoreCase("unknown")) {

                    if (code.length() >= 5) {

                        // SHA-1 over the UTF-8 bytes gives 20 bytes, which becomes a 40-character
                        // uppercase hex ID; it is committed to preferences before being returned.
                        MessageDigest digest = MessageDigest.getInstance("SHA-1");
                        byte[] bytes = code.getBytes("UTF-8");
                        digest.update(bytes, 0, bytes.length);
                        hash = bytesToHex(digest.digest());
                        prefs.edit().putString(Constants.DEVICE, hash).commit();
                    } else {
                        hash = "unknown";
                    }
                } else {
                    hash = "unknown";
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null only if an exception was thrown before hash was assigned.
            return hash;
        }
    }

    public String getInstallId() {
        synchronized (this) {
            // Generated once per install: a random UUID in uppercase with its dashes removed,
            // which leaves 32 hex characters, committed so that later runs reuse it.
            if (installIdCache == null) {
                SharedPreferences prefs = appContext.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
                try {
                    installIdCache = prefs.getString(Constants.INSTALLATION_ID, null);
                    if (installIdCache == null) {
                        installIdCache = UUID.randomUUID().toString().trim().toUpperCase().replace("-", "");
                        prefs.edit().putString(Constants.INSTALLATION_ID, installIdCache).commit();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return installIdCache;
        }
    }

    /**
     * Starts the messaging service.
     */
    public void init() {
        init(null);
    }

    /**
     * Starts the messaging service.
     *
     * @param alias alias of device, stored only if no alias is stored yet
     */
    public void init(String alias) {

        // On Froyo and earlier, the JVM is told to prefer IPv4 before startService starts any
        // networking.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("java.net.preferIPv4Stack", "true");
            System.setProperty("java.net.preferIPv6Addresses", "false");
        }

        SharedPreferences prefs = appContext.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
        String cachedAlias = prefs.getString(Constants.DEVICE_ALIAS, null);

        // A later init with a different alias changes neither the stored alias nor the cache; the
        // first one also fills the cache, so getAlias returns it without reading preferences.
        if (alias != null && cachedAlias == null) {
            AlletixCloudService.aliasCache = alias;
            prefs.edit().putString(Constants.DEVICE_ALIAS, alias).commit();
        }

        startService();
    }

    /**
     * Sends a message through the bound messaging service.
     *
     * @param pushMessage message to send
     */

    public void sendData(OutgoingMessage pushMessage) {

        // A RemoteException, or a call before the service is bound, is only logged, so the message
        // is dropped without telling the caller.
        try {
            remoteService.sendData(pushMessage.target, pushMessage.topic, pushMessage.payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void startConnection() {

        try {
            remoteService.startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void startService() {

        try {

            // Three cases. If the service process is not running, the service is started, so it
            // outlives the binding, and then bound with BIND_AUTO_CREATE. If it is running and
            // bound, the remote side is only asked to connect. If it is running but unbound, it is
            // rebound, and any failure there is ignored without a trace.
            if (!isServiceRunning()) {
                Intent myIntent = new Intent(appContext, NCenter.class);
                myIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
                appContext.startService(myIntent);

                myIntent = new Intent(appContext, NCenter.class);
                myIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
                appContext.bindService(myIntent, connection, Context.BIND_AUTO_CREATE);
            } else if (bound) {
                remoteService.startConnection();
            } else {
                try {
                    Intent myIntent = new Intent(appContext, NCenter.class);
                    myIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
                    appContext.bindService(myIntent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void stopService() {
        Log.i(Constants.ALLETIX_LOGGER_TAG, "Terminating nimbus");
        // Unbinds, stops the service, then asks the remote side to stop its connection if the
        // process still shows as running; each step has its own try block, so one failure does not
        // skip the rest.
        try {
            appContext.unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent myIntent = new Intent(appContext, NCenter.class);
            myIntent.setAction(Constants.ACTION_NCENTER_SERVICE);
            appContext.stopService(myIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (isServiceRunning()) {
                remoteService.stopConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister() {

    }
}
