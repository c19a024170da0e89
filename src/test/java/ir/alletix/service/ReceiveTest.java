/*
 * Robolectric tests of how the service handles messages that the local push server publishes on
 * the device's topic. Before each test, connect() fills the shared fields. push packs a
 * MessageBuffer and publishes it to the topic that host.connect returned. Each test then checks
 * one result: the notification shown, the intent broadcast to the app, the direct-message inbox,
 * or the acknowledgements the device publishes back on "/" plus its install ID.
 */
package ir.alletix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import ir.alletix.PushObject;
import ir.alletix.R;
import ir.alletix.entities.MessageBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import pushserver.PushServer;
import unnamed.DirectMessage;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    private AndroidHost host;
    private PushServer server;
    private String iid;
    private String topic;
    private ShadowNotificationManager notifications;

    @Before
    public void connect() throws Exception {
        host = new AndroidHost(AndroidHost.APP_ID);
        server = AndroidHost.server();
        topic = host.connect("alice");
        iid = AlletixCloudService.getInstance(host.app).getInstallId();
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Every message built here has packet type 1, item ID "item-" plus uid, this install ID as
     * recipient, and a title and body derived from uid, so ack(uid, type) can predict the
     * acknowledgement. metadata is the JSON that carries showtype and pushshowid.
     */
    private void push(int type, String uid, String metadata) throws Exception {
        server.publish(topic, AndroidHost.pack(new MessageBuffer((byte) 1, type, "item-" + uid, uid, iid,
                "Title " + uid, "Body " + uid, "operator", 0, 0, 0, metadata)));
    }

    /** The acks the device sent, oldest first, as JSON. */
    private String acks() throws Exception {
        // Reading starts once at least one ack has arrived on "/" plus the install ID, so the
        // result holds only the acks present at that moment. Each ack is unpacked from MessagePack
        // to JSON, and the strings are joined with no separator.
        AndroidHost.await(() -> !server.published("/" + iid).isEmpty());
        StringBuilder json = new StringBuilder();
        for (byte[] ack : server.published("/" + iid))
            json.append(MessagePack.newDefaultUnpacker(ack).unpackValue().toJson());
        return json.toString();
    }

    /**
     * The expected JSON of one ack packet. For example, ack("u1", 1) gives [3,[["u1",<install
     * ID>,"APP1","item-u1",1]]]: packet type 3, then one entry with the uid, install ID, app ID,
     * item ID and message type.
     */
    private String ack(String uid, int type) {
        return String.format("[3,[[\"%s\",\"%s\",\"APP1\",\"item-%s\",%d]]]", uid, iid, uid, type);
    }

    @Test
    public void pushIsShownWithItsIdAndAcknowledged() throws Exception {
        push(1, "u1", "{\"showtype\":1,\"pushshowid\":7}");

        // The notification is looked up under ID 7, the pushshowid from the metadata, which shows
        // that this value becomes the notification ID.
        AndroidHost.await(() -> notifications.getNotification(7) != null);
        Notification shown = notifications.getNotification(7);
        assertEquals("Title u1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body u1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        assertEquals(ack("u1", 1), acks());
    }

    @Test
    public void showTypeTwoIsHandedToTheAppAsAParcel() throws Exception {
        push(1, "u2", "{\"showtype\":2}");

        // With showtype 2 the message is still acknowledged as type 1, but it reaches the app as a
        // RECEIVE broadcast with type 3 instead of as a notification.
        assertEquals(ack("u2", 1), acks());
        String action = AndroidHost.APP_ID + ".RECEIVE";
        Intent intent = host.broadcast(action);
        assertEquals(3, intent.getIntExtra("type", 0));
        PushObject push = (PushObject) intent.getBundleExtra("notify").getParcelable("notify");
        // The PushObject is written to a Parcel, rewound with setDataPosition(0) and read back
        // through CREATOR, so both directions of the parcelling are checked as they would be
        // across processes.
        Parcel parcel = Parcel.obtain();
        push.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PushObject crossed = (PushObject) PushObject.CREATOR.createFromParcel(parcel);
        assertEquals("u2", crossed.getMessageUID());
        assertEquals("Title u2", crossed.getTitle());
        assertEquals("Body u2", crossed.getBody());
        // showtype 2 must leave the notification shade empty.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void queryIsAcknowledgedWithTypeTwo() throws Exception {
        // A type 2 message with no metadata is acknowledged with type 2.
        push(2, "u3", null);

        assertEquals(ack("u3", 2), acks());
    }

    @Test
    public void directMessageReachesTheAppsInbox() throws Exception {
        // A one-byte payload is published ahead of the real message, and the inbox check below
        // passes only if the message after it is still delivered.
        server.publish(topic, new byte[]{(byte) 0xc1});
        // A type 3 buffer with only its sender and body set is enough to reach the service's inbox
        // as a DirectMessage.
        MessageBuffer message = new MessageBuffer();
        message.setType(3);
        message.setFrom("PEER");
        message.setBody("hello");
        server.publish(topic, AndroidHost.pack(message));

        AlletixCloudService cloud = AlletixCloudService.getInstance(host.app);
        AndroidHost.await(() -> !cloud.inbox.isEmpty());
        DirectMessage received = cloud.inbox.poll();
        assertEquals("PEER", received.from);
        assertEquals("hello", received.body);
        // The latest wake lock must be released once the message has been handled.
        AndroidHost.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutMessagingPermissionMessagesAreDropped() throws Exception {
        shadowOf(host.app).denyPermissions(AndroidHost.MESSAGING);
        push(1, "u4", "{\"pushshowid\":4}");

        // No event marks that a message was dropped, so the test waits a fixed second and drains
        // the main looper before checking that nothing was shown and no ack was published.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(server.published("/" + iid).isEmpty());
    }
}
