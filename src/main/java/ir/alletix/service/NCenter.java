/*
 * Keeps a persistent publish/subscribe connection for push delivery, registers the device over
 * HTTP when no stored registration exists, and turns incoming packets into notifications,
 * broadcasts or listener callbacks. onStartCommand runs start on a new thread; start checks the
 * stored installation id and token, registers through registerDevice and handleRegistration when
 * needed, and connect then builds an AsyncProtoClient wired to ConnectionCallback, ConnectListener
 * and a ConnectionWatcher. Incoming payloads reach handleIncoming, which deserializes a
 * MessageBuffer under the service's monitor while holding a partial CPU wake lock, and
 * dispatchPacket routes it by type. Outgoing messages and acknowledgements share one lazily
 * created ProtoSerializer and are published on "/<installationId>". Connection errors go to
 * reconnectLoop, which retries with a delay that grows by 10 seconds up to 300 seconds.
 */
package ir.alletix.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import ir.alletix.PushObject;
import ir.alletix.abrinproto.AlletixProtoException;
import ir.alletix.abrinproto.AlletixProtoSecurityException;
import ir.alletix.entities.MessageAckPacket;
import ir.alletix.entities.MessageAcks;
import ir.alletix.entities.MessageBuffer;
import ir.alletix.entities.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

import unnamed.AsyncProtoClient;
import unnamed.ClientEvent;
import unnamed.ClientPersistence;
import unnamed.ConnectListener;
import unnamed.ConnectOptions;
import unnamed.ConnectionCallback;
import unnamed.ConnectionWatcher;
import unnamed.DirectMessage;
import unnamed.MessageListener;
import unnamed.NotificationTask;
import unnamed.ProtoClient;
import unnamed.ProtoMessage;
import unnamed.ProtoOutput;
import unnamed.ProtoSerializer;
import unnamed.ServiceBinder;
import unnamed.SubscribeListener;

public class NCenter extends Service {

    /**
     * Static, so it is shared by every instance in the process; hasRegistration loads it from
     * preferences, registerDevice sets it, and connect uses it as the password.
     */
    private static String token = null;
    /**
     * Partial wake lock held only while handleIncoming processes one payload; created lazily by
     * acquireCpuLock.
     */
    private PowerManager.WakeLock cpuWakeLock = null;
    /**
     * Screen-waking lock, managed only through acquireWakeLock and releaseWakeLock.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Replaced on every connect after the previous watcher is stopped; disconnect stops it as
     * well.
     */
    private ConnectionWatcher pingSender;
    private String wakeLockTag = "pushcloudwakelock";

    /**
     * Used as the connect user name, the client id and the first topic segment; null until
     * hasRegistration or registerDevice fills it, and subscribeGroup and sendMessageToClient
     * refuse to run while it is null.
     */
    private String installationId = null;
    /**
     * Assigned a new client in connect and set back to null by disconnect.
     */
    private ProtoClient connection;
    private ProtoSerializer serializer;


    /**
     * Loaded lazily by getSecurePrefs; subscribeGroup and clearRegistration read it directly, so
     * hasRegistration or registerDevice must have run first.
     */
    public SharedPreferences securePrefs;
    /**
     * Receives direct chat messages from handleDirectMessage; if it is unset, the resulting
     * exception is caught and printed there.
     */
    public MessageListener statusListener;

    /**
     * Milliseconds that connect sleeps before each attempt; 0 means no wait, and nextRetryDelay
     * raises it in 10000 steps up to 300000.
     */
    public long retryDelay = 0;


    @SneakyThrows
    private int getResourceId(String name, String type) {
        String packName = getApplicationContext().getPackageName();
        Resources res = getApplicationContext().getResources();
        int resId = res.getIdentifier(name, type, packName);
        if (resId == 0)
            throw new ResourceNotFoundException();
        return resId;
    }

    /**
     * Lazy and unsynchronized; the same instance serves outgoing publishes and the reads in
     * handleIncoming.
     */
    private ProtoSerializer getSerializer() {

        if (serializer == null)
            serializer = new ProtoSerializer();

        return serializer;
    }

    private Bitmap loadDrawable(String name) {
        int id = getResourceId(name, "drawable");
        return BitmapFactory.decodeResource(this.getResources(), id);
    }


    /**
     * Returns "" for a missing or unreadable key, so the push fields filled from metadata are
     * empty strings, not null, when a key is absent.
     */
    private String getJsonString(JSONObject jObject, String key) {
        try {
            return jObject.getString(key);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Example: installationId "abc", stored app id "x", sequence 5, tag "news", alias "me" gives
     * topic "/abc/x/5/news/me"; a null tag or alias is formatted as "null". The app id is the
     * value registerDevice stored under the package name. It returns silently when that id or
     * installationId is missing or the client is not connected, and subscribe failures are only
     * logged.
     */
    public void subscribeGroup(int sequence, String tag) {

        String appId = securePrefs.getString(getApplicationContext().getPackageName(), null);
        String alias = securePrefs.getString(Constants.DEVICE_ALIAS, null);
        if (appId == null || installationId == null)
            return;

        if (!connection.isConnected())
            return;
        try {
            String topic = String.format("/%s/%s/%d/%s/%s", installationId, appId, sequence, String.valueOf(tag), alias);
            connection.subscribe(topic, 0).setActionCallback(new SubscribeListener(this, appId, sequence));
        } catch (Exception e) {
            Log.v(Constants.ALLETIX_LOGGER_TAG, "Add to group failed");
        }
    }

    /**
     * Serializes a MESSAGE_TYPE_MESSAGE buffer addressed by toClientId and publishes it on the
     * sender's own topic; a missing installation id, recipient or body raises SecurityException,
     * which the catch below prints, so the caller never sees a failure.
     */
    public void sendMessageToClient(DirectMessage params) {
        try {

            String toClientID = params.toClientId;
            String body = params.body;

            if (installationId == null || toClientID == null || body == null)
                throw new SecurityException("دستگاه به درستی ثبت نشده یا پارامتر ها مقدار دهی نشده است.");

            String topic = String.format("/%s", installationId);
            MessageBuffer msg = new MessageBuffer();
            msg.setBody(body);
            msg.setToClientId(toClientID);
            msg.setType(Constants.MESSAGE_TYPE_MESSAGE);
            msg.setPacketType(Packet.DATA_MESSAGE);
            msg.setFrom(installationId);
            msg.setTopic(topic);


            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ProtoOutput out = getSerializer().newOutput(stream);
            out.write(msg);
            out.flush();
            ProtoMessage alletixBuffer = new ProtoMessage(stream.toByteArray());
            alletixBuffer.setQos(0);
            connection.publish(topic, alletixBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleEvent(ClientEvent event) {

    }

    /**
     * The notification is posted synchronously before NotificationTask starts on its own thread.
     */
    private void showPush(PushObject pushObject) {
        buildNotification(pushObject);
        new Thread(new NotificationTask(this)).start();
    }

    /**
     * Passes the sender and body to statusListener tagged CHAT_TYPE_MESSAGE; listener exceptions
     * are printed and not rethrown.
     */
    private final void handleDirectMessage(MessageBuffer msg, String[] topic) {
        try {
            statusListener.onMessage(Constants.CHAT_TYPE_MESSAGE, msg.getFrom(), msg.getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a package-restricted broadcast with action "<appKey>.<ACTION_MESSAGE>", the PushObject
     * as a parcelable inside a bundle under "notify", and type 3; the one-shot PendingIntent with
     * request code 3 is fired at once.
     */
    private void broadcastPush(String appKey, PushObject msg) {


        Intent intent = new Intent(appKey + "." + Constants.ACTION_MESSAGE);
        intent.setPackage(getPackageName());

        Bundle bundle = new Bundle();
        bundle.putParcelable("notify", msg);
        intent.putExtra("notify", bundle);
        intent.putExtra("type", 3);

        PendingIntent pintent = PendingIntent.getBroadcast(this, 3, intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pintent.send(this, 3, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splitting a leading-slash topic yields an empty first element: "/abc/x/5" becomes ["",
     * "abc", "x", "5"], so topics[2] is the app segment that the handlers use as the app key. A
     * topic with fewer segments makes the handlers throw, and that is caught and printed here.
     */
    private final void dispatchPacket(String topic, MessageBuffer packet) {
        String[] topics = topic.split("/");
        try {
            switch (packet.getType()) {
                case Constants.MESSAGE_TYPE_PUSH_NOTIFICATION:
                    handlePushNotification(packet, topics);
                    break;
                case Constants.MESSAGE_TYPE_QUERY_DEVICES:
                    // Device queries get only an acknowledgement; nothing is shown or broadcast.
                    acknowledgeMessage(packet, topics);
                    break;
                case Constants.MESSAGE_TYPE_MESSAGE:
                    handleDirectMessage(packet, topics);
                    break;
                default:
                    Log.e("pushcloud", "Unreconized Packet: " + packet.getUid());
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the service, so payloads are handled one at a time. The permission name is
     * the package name plus PERMISSION_STRING_ALLETIX; without it a SecurityException is thrown
     * before the wake lock is taken. The finally block still runs releaseCpuLock, which checks
     * isHeld, so the skipped acquire is harmless. Each acquire is paired with exactly one release.
     */
    public final void handleIncoming(String topic, ProtoMessage message) {
        synchronized (this) {

            try {
                if (checkCallingOrSelfPermission(getApplicationContext().getPackageName() + Constants.PERMISSION_STRING_ALLETIX) != PackageManager.PERMISSION_GRANTED)
                    throw new SecurityException("Your app did not granted permission ir.alletix.permission.ALLETIX_MESSAGING");

                byte[] msgRaw = message.getPayload();
                acquireCpuLock();
                MessageBuffer packet = getSerializer().read(msgRaw, MessageBuffer.class);
                dispatchPacket(topic, packet);
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                releaseCpuLock();
            }
        }
    }

    /**
     * Runs reconnectLoop on the calling thread, which blocks for the retry sleep and possibly
     * Looper.loop.
     */
    public void handleConnectionError(Throwable t) {
        t.printStackTrace();
        reconnectLoop();
    }

    /**
     * Unlike getResourceId, this returns 0 instead of throwing when the sound resource is missing.
     */
    private int getRawResourceId(String soundName) {
        return getResources().getIdentifier(soundName, "raw", getApplicationContext().getPackageName());
    }

    /**
     * Returns 0 for a missing or non-numeric key; a 0 showtype keeps the default of 1 in
     * handlePushNotification.
     */
    private int getJsonInt(JSONObject jObject, String key) {
        try {
            return jObject.getInt(key);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Permits all StrictMode checks on the calling thread so the blocking HTTP registration and
     * connect run there without policy violations; applied only above API 9.
     */
    @SuppressLint("NewApi")
    private void relaxStrictMode() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * The first block sets up the required title, text, default icon and style; if it fails, for
     * example when the ic_notification drawable is missing, whatever the builder holds is posted
     * and the optional parts are skipped. Each optional part has its own try, so one bad icon,
     * sound or activity does not block the others. The notification id is push.getShowID(), so a
     * later push with the same id replaces the earlier one.
     */
    private void buildNotification(PushObject push) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());


        NotificationCompat.BigTextStyle bigStyle;
        try {

            bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(push.getBody());
            bigStyle.setSummaryText(push.getTitle());

            builder.setContentTitle(push.getTitle())
                    .setContentText(push.getBody())
                    .setSmallIcon(getResourceId("ic_notification", "drawable"))
                    .setAutoCancel(true)
                    .setTicker(push.getBody())
                    .setWhen(System.currentTimeMillis())
                    .setStyle(bigStyle);
        } catch (Exception e) {
            // a failed base setup skips the optional parts
            System.err.println("Error in activity clazz shower");
            mNotificationManager.notify(push.getShowID(), builder.build());
            return;
        }

        try {
            // An empty name from metadata reaches getResourceId, throws, and is ignored here, so
            // no large icon is set.
            if (push.getBigIcon() != null)
                builder.setLargeIcon(loadDrawable(push.getBigIcon()));
        } catch (Exception e) {
        }
        try {

            // Replaces the default small icon only when the named drawable exists.
            if (push.getIcon() != null)
                builder.setSmallIcon(getResourceId(push.getIcon(), "drawable"));

        } catch (Exception exc) {

        }
        try {
            if (push.getSound() != null && push.getSound().length() > 0) {

                int resID = getRawResourceId(push.getSound());
                Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + resID);
                builder.setSound(soundUri);
            }
        } catch (Exception e) {

        }
        try {
            if (push.getActivityClass() != null) {
                Intent mIntent = new Intent(this, push.getActivityClass());

                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity;
                // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier matching pending
                // intent, so the extras stay current.
                mIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(
                        PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }
        } catch (Exception e) {
            System.err.println("Error in activity clazz shower");
        }

        Notification notify = builder.build();
        mNotificationManager.notify(push.getShowID(), notify);
    }

    @SneakyThrows
    private final void handlePushNotification(MessageBuffer msg, String[] topic) {
        Log.v(Constants.ALLETIX_LOGGER_TAG, "PushNotification received... ");
        MessageAcks acks = new MessageAcks();
        acks.addPacket(new MessageAckPacket(msg.getUid(), installationId, topic[2], msg.getMsgItemId(), Constants.ACK_TYPE_PUSH_NOTIFICATION));
        PushObject push = new PushObject(msg.getUid(), msg.getTitle(), msg.getBody());

        int showType = 1;
        try {
            // Metadata that is not valid JSON throws here and is caught at the bottom, leaving a
            // push with only uid, title and body and showType 1.
            JSONObject jObject = new JSONObject(msg.getMetadata());
            int type = getJsonInt(jObject, "showtype");
            if (type > 0)
                showType = type;

            String activity = getJsonString(jObject, "activity");
            String icon = getJsonString(jObject, "pushicon");
            String bigicon = getJsonString(jObject, "pushiconbig");
            String pic = getJsonString(jObject, "pushpic");
            int showId = getJsonInt(jObject, "pushshowid");
            String sound = getJsonString(jObject, "pushsound");

            //giving push an activity
            try {
                // The activity is resolved by its class name through the service's class loader;
                // if loading fails, the notification gets no content intent.
                if (activity != null && activity.length() > 0)
                    push.setActivityClass(getClassLoader().loadClass(activity));
            } catch (Exception e) {
            }
            try {
                push.setBigIcon(bigicon);
            } catch (Exception e) {
            }
            try {
                push.setIcon(icon);
            } catch (Exception e) {
            }
            try {
                push.setPicture(pic);
            } catch (Exception e) {
            }
            try {
                push.setSound(sound);
            } catch (Exception e) {
            }
            try {
                push.setShowID(showId);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // showType is known here even if metadata parsing failed, because the default is set
        // before the try.
        switch (showType) {
            case 1:
                showPush(push);
                break;
            case 2:
                broadcastPush(topic[2], push);
                break;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ProtoOutput out = getSerializer().newOutput(stream);
        out.write(acks);
        out.flush();
        ProtoMessage alletixBuffer = new ProtoMessage(stream.toByteArray());
        alletixBuffer.setQos(0);
        connection.publishWithCallback(String.format("/%s", installationId), alletixBuffer, null, null);
    }

    /**
     * Broadcasts the new registration id under action "<appKey>.<ACTION_REGISTER>" with type 1,
     * using a one-shot PendingIntent with request code 1.
     */
    private void broadcastRegistration(String appKey, String registerID) {


        Intent intent = new Intent(appKey + "." + Constants.ACTION_REGISTER);
        intent.setPackage(getPackageName());

        intent.putExtra("register_id",
                registerID);
        intent.putExtra("type", 1);


        PendingIntent pintent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pintent.send(this, 1, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same acknowledgement shape as for push notifications but with ACK_TYPE_QUERY_DEVICES;
     * serializer and publish exceptions propagate to dispatchPacket.
     */
    private final void acknowledgeMessage(MessageBuffer msg, String[] topic) throws AlletixProtoException, IOException {

        MessageAcks acks = new MessageAcks();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ProtoOutput out = getSerializer().newOutput(stream);

        acks.addPacket(new MessageAckPacket(msg.getUid(), installationId, topic[2], msg.getMsgItemId(), Constants.ACK_TYPE_QUERY_DEVICES));
        out.write(acks);
        out.flush();
        ProtoMessage alletixBuffer = new ProtoMessage(stream.toByteArray());
        alletixBuffer.setQos(0);
        connection.publish(String.format("/%s", installationId), alletixBuffer);
    }

    /**
     * Overwrites installationId and token from preferences even when they are absent, setting them
     * to null; it returns true only when both are stored.
     */
    private boolean hasRegistration() {
        getSecurePrefs();

        installationId = securePrefs.getString(Constants.INSTALLATION_ID, null);
        token = securePrefs.getString(Constants.TOKEN, null);
        return !(installationId == null || token == null);
    }

    /**
     * Returns the token on success, "wait" when the device id is "wait", and null on any other
     * outcome. The app id comes from manifest meta-data; a missing meta-data bundle throws and
     * gives null. The POST must return HTTP 200 and a JSON body with statusCode 200 and a
     * non-empty token. Success stores the token and maps the package name to the app id, which
     * subscribeGroup later reads; a server rejection also broadcasts error type 4.
     */
    private String registerDevice() {
        int sdkVersion = Build.VERSION.SDK_INT;
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;

        getSecurePrefs();
        String pkgKey = this.getPackageName();
        ApplicationInfo app = null;
        String applicationID;
        try {
            app = getPackageManager().getApplicationInfo(pkgKey, PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            applicationID = metaData.getString("ir.alletix.ncloud.v1.APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();

        try {

            // A device id of "wait" ends registration early; handleRegistration only logs a
            // warning for it.
            String deviceID = AlletixCloudService.getInstance(this).getDeviceID();
            if (deviceID.equalsIgnoreCase("wait"))
                return "wait";
            String installId = AlletixCloudService.getInstance(this).getInstallId();

            URI apiUrl = URI.create(Constants.SERVICE_URI + "/register");

            params.put("app", applicationID);
            params.put("appname", pkgKey);
            params.put("did", deviceID);
            params.put("iid", installId);

            // A failure to read the alias does not abort registration: an ACTION_EVENT error
            // broadcast with type 4 and ALIAS_ERROR is sent, and the request continues without an
            // alias.
            try {
                String alias = AlletixCloudService.getInstance(this).getAlias();
                if (alias != null) {
                    params.put("alias", alias);
                }
            } catch (Exception ex) {
                Intent intent = new Intent(applicationID + "." + Constants.ACTION_EVENT);
                intent.setPackage(getPackageName());
                intent.putExtra("type", 4);
                intent.putExtra("error", ErrorCodes.ALIAS_ERROR);
                intent.putExtra("error_cause", "هنگام ثبت اسم مستعار مشکلی پیش آمد");
                PendingIntent pintent = PendingIntent.getBroadcast(this, 4, intent, PendingIntent.FLAG_ONE_SHOT);
                try {
                    pintent.send(this, 4, intent);
                } catch (Exception e) {

                }
            }

            params.put("os", "1");
            params.put("osversion", String.valueOf(sdkVersion));
            params.put("manufacturer", manufacturer);
            params.put("model", model);
            params.put("data", "NULL");

            HttpRequest req = HttpRequest
                    .post(apiUrl.toString(), params, true)
                    .acceptJson()
                    .userAgent("android")
                    .connectTimeout(Constants.CONNECTION_TIMEOUT);

            // A non-200 HTTP status returns null without any broadcast, unlike a rejected
            // statusCode below.
            int responseStatus = req.code();
            if (responseStatus != 200)
                return null;

            String buff = req.body("UTF-8");

            JSONObject jobj = new JSONObject(buff);
            int status = jobj.getInt("statusCode");
            // getString throws when "regid" or "token" is absent; the outer catch turns that into
            // a null result.
            String registerID = jobj.getString("regid");
            String token = jobj.getString("token");
            if (token == null || token.length() < 1)
                token = null;

            if (status == 200 && token != null) {
                Log.v(Constants.ALLETIX_LOGGER_TAG, "Device Registered: " + registerID);
                installationId = registerID;
                this.token = token;
                // commit writes synchronously, so the token is on disk before the caller goes on
                // to connect.
                securePrefs.edit()
                        .putString(Constants.TOKEN, token)
                        .putString(pkgKey, applicationID)
                        .commit();
                return token;
            } else {
                Intent intent = new Intent(applicationID + "." + Constants.ACTION_REGISTER);
                intent.setPackage(getPackageName());
                intent.putExtra("type", 4);
                intent.putExtra("error", ErrorCodes.REGISTER_NOT_SUCCESSFULL);
                intent.putExtra("error_cause", "پارامتر های ارسالی مشکل دارند. لطفا نام پکیج برنامه را با اپ سرور چک کنید. ممکن است با هم همخوانی نداشته باشند.");
                PendingIntent pintent = PendingIntent.getBroadcast(this, 4, intent, PendingIntent.FLAG_ONE_SHOT);
                try {
                    pintent.send(this, 4, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Looper.prepare throws if this thread already has a looper, and the method then returns
     * without reconnecting. Otherwise it reconnects if needed, sleeps for the next delay and, if
     * still disconnected, blocks in Looper.loop on this thread. Example: with retryDelay 0,
     * connect tries at once, then the delay becomes 10000 and the thread sleeps 10 seconds.
     */
    private void reconnectLoop() {
        try {
            Looper.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            Log.v(Constants.ALLETIX_LOGGER_TAG, "Attempting to reconnect...");

            if (connection.isConnected())
                return;
            restartConnection();

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(nextRetryDelay());
        } catch (Exception e) {

        }
        try {
            if (connection.isConnected())
                return;
            Looper.loop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Example: 290000 becomes 300000; from 300000 on, the value stays at 300000 and is returned
     * unchanged.
     */
    private long nextRetryDelay() {

        if 	(this.retryDelay < 300000) {
            this.retryDelay += 10000;

        }
        return this.retryDelay;

    }

    /**
     * Registers first when nothing is stored, returns early if already connected, then waits
     * retryDelay before building a fresh client. The callback is set before connect so messages
     * and connection loss that arrive during the handshake reach the service, and
     * waitForCompletion blocks until the attempt ends. A security rejection clears the stored
     * registration so the next start registers again; a protocol error only lengthens the delay.
     */
    private void connect() {
        try {
            if (!hasRegistration()) {
                handleRegistration();
            }
            if (connection != null && connection.isConnected())
                return;


            if (this.retryDelay > 0)
                Thread.sleep(retryDelay);


            Log.v(Constants.ALLETIX_LOGGER_TAG, "Prepare ...");

            ConnectOptions options = new ConnectOptions();

            options.setCleanSession(true);
            options.setKeepAliveInterval(Constants.MOBILE_HEARTBEAT_DATA_INTERVAL);
            options.setUserName(installationId);
            options.setVersion(1);

            // A null token throws here and lands in the generic catch, so no client is created for
            // that attempt.
            options.setPassword(token.toCharArray());

            options.setConnectionTimeout(Constants.CONNECTION_TIMEOUT);
            // The old watcher is stopped before a new one is made, so at most one watcher from
            // this service is left running.
            stopPingSender();

            pingSender =new ConnectionWatcher(this);
            connection = new AsyncProtoClient(Constants.NCENTER_URL, this.installationId, new ClientPersistence(), pingSender);


            connection.setCallback(new ConnectionCallback(this));
            connection.connect(options, null, new ConnectListener(this)).waitForCompletion();

        } catch (AlletixProtoSecurityException ae) {
            ae.printStackTrace();
            clearRegistration();
        } catch (AlletixProtoException me) {
            nextRetryDelay();
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void stopPingSender(){
        try{
            if (pingSender!=null){
                pingSender.stop();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * On a real token it connects first and only then broadcasts the registration id, so receivers
     * are notified after the connect attempt. The app id is read again from manifest meta-data,
     * and NameNotFoundException propagates to the caller. A null or "wait" result only logs a
     * warning.
     */
    private void handleRegistration() throws PackageManager.NameNotFoundException {
        String token = registerDevice();
        if (token == null || token.equalsIgnoreCase("wait")) {
        } else {
            this.connect();
            String pkgKey = this.getApplicationContext().getPackageName();
            ApplicationInfo app = getPackageManager().getApplicationInfo(pkgKey, PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            String applicationID = metaData.getString("ir.alletix.ncloud.v1.APP_ID");
            this.broadcastRegistration(applicationID, this.installationId);
            return;
        }
        if (token != null && token.equalsIgnoreCase("wait")) {

            Log.w(Constants.ALLETIX_LOGGER_TAG, "PUSHCLOUD Requiered to defined permissions granted by user....");
        } else if (token == null) {
            Log.w(Constants.ALLETIX_LOGGER_TAG, "PUSHCLOUD is not registered properly....");
        }
    }

    /**
     * Putting null removes each key, so hasRegistration then sees no token and start registers
     * again.
     */
    private void clearRegistration() {
        securePrefs.edit()
                .putString(Constants.DEVICE, null)
                .putString(Constants.TOKEN, null)
                .commit();
    }

    /**
     * A wake lock is reference-counted by default, so each call here needs one releaseCpuLock;
     * failures are printed, and processing continues without the lock.
     */
    private void acquireCpuLock() {
        try {

            if (cpuWakeLock == null) {
                PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                cpuWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.wakeLockTag);
            }
            cpuWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseCpuLock() {
        try {

            if (this.cpuWakeLock != null && this.cpuWakeLock.isHeld())
                cpuWakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; callers must
     * pair it with releaseWakeLock.
     */
    public final void acquireWakeLock() {
        try {

            if (wakeLock == null) {
                PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "pushcloud");
            }
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void releaseWakeLock() {
        try {

            if (this.wakeLock != null && this.wakeLock.isHeld())
                wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the watcher before disconnecting and nulls the client, so the next connect builds a
     * new one.
     */
    public final void disconnect() {

        try {
            stopPingSender();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            Log.v(Constants.ALLETIX_LOGGER_TAG, "Disonnected... ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restartConnection() {
        Log.v(Constants.ALLETIX_LOGGER_TAG, "Reconnect... ");

        this.connect();
        Log.v(Constants.ALLETIX_LOGGER_TAG, "Reconnected.");
    }


    /**
     * Opens the SECURE_DB file in private mode once and caches it in securePrefs.
     */
    private SharedPreferences getSecurePrefs() {
        if (securePrefs == null)
            securePrefs = getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
        return securePrefs;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public final IBinder onBind(Intent intent) {

        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        disconnect();
    }

    /**
     * START_REDELIVER_INTENT makes the system restart a killed service and redeliver the last
     * intent, which runs start again on a new thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Off the main thread: registering and connecting block, and connect waits retryDelay first
        new Thread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }).start();

        return START_REDELIVER_INTENT;
    }

    /**
     * Relaxes StrictMode on the current thread before any blocking network call. Without a stored
     * registration it registers, which connects only on success, and returns; otherwise it
     * connects directly. All exceptions are printed.
     */
    public void start() {

        this.relaxStrictMode();
        try {

            if (!hasRegistration()) {
                handleRegistration();
                return;
            }
            connect();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
