/*
 * Runs the library end to end under Robolectric: an app registers, the push server sends it one
 * message, and the test prints the register ID, the title of the notification shown and the packet
 * the device published back. Each step waits through AndroidHost.await, which idles the main
 * looper until its condition holds or ten seconds pass.
 */
package ir.alletix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ir.alletix.entities.MessageBuffer;
import ir.alletix.service.AlletixCloudService;
import ir.alletix.service.AndroidHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;

/**
 * The library in one run: an app with app ID APP1 calls init("alice") against the push-server
 * stand-in, which then pushes one message to the device. Run it with
 * {@code mvn -q test -Dtest=PushExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost(AndroidHost.APP_ID);
        List<Intent> received = new ArrayList<>();
        // Registered before connect so the registration broadcast, whose action is APP_ID +
        // ".REGISTRATION", cannot be missed; every matching intent is kept in received.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(AndroidHost.APP_ID + ".REGISTRATION"));

        // Returns once the app is bound and the device's own topic has a subscriber, so the
        // publish below has a listener.
        String topic = host.connect("alice");
        AndroidHost.await(() -> !received.isEmpty());
        System.out.println("register_id: " + received.get(0).getStringExtra("register_id"));

        String iid = AlletixCloudService.getInstance(host.app).getInstallId();
        PushServer server = AndroidHost.server();
        // The pushshowid of 1 in the JSON is the same number that getNotification(1) checks for
        // below; the install ID is the device's own.
        server.publish(topic, AndroidHost.pack(new MessageBuffer((byte) 1, 1, "item-1", "msg-1", iid,
                "Hello Alice", "Your first push", "operator", 0, 0, 0, "{\"pushshowid\":1}")));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits for both the notification and a packet on the device's own topic "/" + iid, which
        // is printed below as the ack.
        AndroidHost.await(() -> notifications.getNotification(1) != null && !server.published("/" + iid).isEmpty());
        System.out.println("shown: " + notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        System.out.println("ack: " + MessagePack.newDefaultUnpacker(server.published("/" + iid).get(0)).unpackValue());
    }
}
