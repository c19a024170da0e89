package ir.alletix.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;
import unnamed.ProtoOutput;
import unnamed.ProtoSerializer;

/**
 * Plays Android's part for the tests and the example under Robolectric: the installed app's
 * permissions and app ID, starting and binding NCenter, and the main looper. One push-server
 * stand-in serves the whole run, as NCenter reads its address once.
 */
public class AndroidHost {

    public static final String APP_ID = "APP1";
    public static final String MESSAGING = "ir.alletix.permission.ALLETIX_MESSAGING";
    /**
     * Static, so one server serves every host and test of the run.
     */
    private static PushServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Intent intent = new Intent(app, NCenter.class).setAction(Constants.ACTION_NCENTER_SERVICE);
    public final ServiceController<NCenter> service = Robolectric.buildService(NCenter.class, intent);

    /** Started with the first host, before NCenter reads the two addresses. */
    public static synchronized PushServer server() throws IOException {
        // Under the lock, the null check starts the server and sets both properties only once.
        if (server == null) {
            server = new PushServer(Collections.singletonMap(APP_ID, "ir.alletix"));
            // Set before any NCenter starts, because a later change would not be read.
            System.setProperty("ir.alletix.SERVICE_URI", server.serviceUri);
            System.setProperty("ir.alletix.NCENTER_URL", server.brokerUri);
        }
        return server;
    }

    /** An app installed with appId in its meta-data and the permissions it asks for granted. */
    public AndroidHost(String appId) throws IOException, ReflectiveOperationException {
        server();
        // Clears AlletixCloudService's static caches so each host starts as a new install;
        // otherwise one test's install ID and alias would carry into the next.
        for (String name : new String[]{"instance", "installIdCache", "aliasCache", "appContext"}) {
            Field field = AlletixCloudService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Grants both permissions as if the user had accepted them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, MESSAGING);
        Bundle metaData = new Bundle();
        metaData.putString("ir.alletix.ncloud.v1.APP_ID", appId);
        // Replaces the package's meta-data, so the app ID is its only key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // A fixed device ID, so every run reads the same value.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // A bind to NCenter returns the binder of this host's own service instance, created here
        // once.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NCenter.class),
                service.create().get().onBind(intent));
    }

    /**
     * Starts NCenter where the app asked for it, then lists it as running in its process.
     * Robolectric lists a bind among the started services too: the start and bind of one init
     * make one start command.
     */
    public void runStartedServices() {
        boolean started = false;
        // Drains every started intent, so a start and a bind from one init give one startCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started |= NCenter.class.getName().equals(intent.getComponent().getClassName());
        if (started) {
            service.startCommand(0, 0);
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.process = app.getPackageName() + AlletixCloudService.SERVICE_PROCESS_NAME;
            info.service = new ComponentName(app, NCenter.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        }
        // Runs what the main thread has queued, including the bind callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's init(alias) as Android runs it, until the app is bound to NCenter and NCenter
     * listens on the device's own topic, which it returns.
     */
    public String connect(String alias) throws Exception {
        AlletixCloudService cloud = AlletixCloudService.getInstance(app);
        cloud.init(alias);
        runStartedServices();
        // An untagged group puts the text "null" in the tag's place, as in
        // /<iid>/APP1/0/null/alice.
        String topic = "/" + cloud.getInstallId() + "/" + APP_ID + "/0/null/" + alias;
        // Waits for both the bind and the subscription; without either, the first push could
        // arrive too early.
        await(() -> cloud.bound && server.subscriptions(topic) > 0);
        return topic;
    }

    /** The last broadcast the app was sent with action, once one has been sent. */
    public Intent broadcast(String action) throws InterruptedException {
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(sentIntent -> action.equals(sentIntent.getAction())));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searched from the end, so the latest of several matching broadcasts is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        }
        return null;
    }

    /** Idles the main looper until condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10000 ms, idling the main looper each time so its queued
        // work can run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    public static byte[] pack(Object packet) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Packs with the library's own serializer.
        ProtoOutput out = new ProtoSerializer().newOutput(stream);
        out.write(packet);
        out.flush();
        return stream.toByteArray();
    }
}
