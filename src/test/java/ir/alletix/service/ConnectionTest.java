/*
 * Checks NCenter against the push server over MQTT under Robolectric. It covers direct messages,
 * group subscriptions, reconnecting after another client takes over, a refused token, a start that
 * does not block on a retry delay, and disconnecting on destroy. setUp builds a new host before
 * each test, which nulls AlletixCloudService's static fields, while the one push server and its
 * records are shared across the run.
 */
package ir.alletix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import ir.alletix.entities.MessageBuffer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;
import unnamed.OutgoingMessage;
import unnamed.ProtoSerializer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private AndroidHost host;
    private PushServer server;
    private AlletixCloudService cloud;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost(AndroidHost.APP_ID);
        server = AndroidHost.server();
        cloud = AlletixCloudService.getInstance(host.app);
        // The preferences where the tests below read and write TOKEN and INSTALLATION_ID.
        prefs = host.app.getSharedPreferences(Constants.SECURE_DB, Context.MODE_PRIVATE);
    }

    /** Publishes a push on topic and waits until it is shown. */
    private void pushShown(String topic, int showId) throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The pushshowid in the JSON is the notification ID awaited below, so showId 5 waits for
        // notification 5.
        server.publish(topic, AndroidHost.pack(new MessageBuffer((byte) 1, 1, "item", "u" + showId, cloud.getInstallId(),
                "Title", "Body", "operator", 0, 0, 0, "{\"pushshowid\":" + showId + "}")));
        AndroidHost.await(() -> notifications.getNotification(showId) != null);
    }

    @Test
    public void sendDataPublishesADirectMessage() throws Exception {
        // Sent before any binding. The test later checks that the first packet on the device's
        // topic is "hello", so this earlier message must not reach the broker first.
        cloud.sendData(new OutgoingMessage("PEER", "chat", "before the service is bound"));
        host.connect("alice");
        String own = "/" + cloud.getInstallId();

        cloud.sendData(new OutgoingMessage("PEER", "chat", "hello"));

        AndroidHost.await(() -> !server.published(own).isEmpty());
        // Decodes the first packet into MessageBuffer in PackIndex order. The asserts expect
        // packet type 4 and type 3, the device's install ID as sender, and the device's own topic.
        MessageBuffer sent = new ProtoSerializer().read(server.published(own).get(0), MessageBuffer.class);
        assertEquals(4, sent.getPacketType());
        assertEquals(3, sent.getType());
        assertEquals(cloud.getInstallId(), sent.getFrom());
        assertEquals("PEER", sent.getToClientId());
        assertEquals("hello", sent.getBody());
        assertEquals(own, sent.getTopic());
    }

    @Test
    public void taggedDeviceGetsThePushesOfItsGroup() throws Exception {
        host.connect("alice");

        // Group topics take the form /installId/appId/sequence/tag/alias, so sequence 5 and tag
        // sports give /<installId>/APP1/5/sports/alice.
        assertTrue(cloud.addTag(5, "sports"));
        String group = "/" + cloud.getInstallId() + "/APP1/5/sports/alice";
        AndroidHost.await(() -> server.subscriptions(group) > 0);
        pushShown(group, 5);
        // The same tag under sequence 0, and the tag " x " under sequence 5, must both be refused.
        assertFalse(cloud.addTag(0, "sports"));
        assertFalse(cloud.addTag(5, " x "));
    }

    @Test
    public void droppedConnectionIsMadeAgain() throws Exception {
        String topic = host.connect("alice");

        // another connection takes over the device's client ID
        MqttClient other = new MqttClient(server.brokerUri, cloud.getInstallId(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(cloud.getInstallId());
        // Logs in with the device's own install ID and token. The broker accepts it, and under the
        // MQTT standard it then drops NCenter's connection, which uses the same client ID.
        options.setPassword(prefs.getString(Constants.TOKEN, null).toCharArray());
        other.connect(options);

        // A second subscription to the topic shows NCenter connected and subscribed again after
        // being pushed off; a push on the topic must then still be shown.
        AndroidHost.await(() -> server.subscriptions(topic) > 1);
        pushShown(topic, 9);
    }

    @Test
    public void refusedTokenIsClearedAndTheNextStartRegisters() throws Exception {
        // Stores an install ID and token the server never issued, so NCenter's login is refused.
        prefs.edit().putString(Constants.INSTALLATION_ID, "FORGED").putString(Constants.TOKEN, "never-issued").commit();

        cloud.init("alice");
        host.runStartedServices();

        // The refused login clears the stored token. The next init registers again under the same
        // install ID, which the server records as FORGED, and stores a new token.
        AndroidHost.await(() -> prefs.getString(Constants.TOKEN, null) == null);
        AndroidHost.await(() -> cloud.bound);
        cloud.init();
        assertTrue(server.registrations.containsKey("FORGED"));
        assertTrue(prefs.getString(Constants.TOKEN, null) != null);
    }

    @Test
    public void startCommandReturnsWhileAConnectWaitsToRetry() throws Exception {
        // Sets a 2000 ms wait before the connect. runStartedServices must still return in under
        // 2000 ms, so the wait cannot block startCommand, and the connection is made afterwards.
        host.service.get().retryDelay = 2000;
        cloud.init("alice");

        long begin = System.currentTimeMillis();
        host.runStartedServices();
        assertTrue(System.currentTimeMillis() - begin < 2000);
        AndroidHost.await(() -> server.connected(cloud.getInstallId()));
    }

    @Test
    public void destroyDisconnects() throws Exception {
        host.connect("alice");
        assertTrue(server.connected(cloud.getInstallId()));

        // Destroying the service must end the broker session; await polls until the server no
        // longer lists the install ID as connected.
        host.service.destroy();

        AndroidHost.await(() -> !server.connected(cloud.getInstallId()));
    }
}
