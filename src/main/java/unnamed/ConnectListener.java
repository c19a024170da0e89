package unnamed;

import android.util.Log;

import ir.alletix.service.Constants;
import ir.alletix.service.NCenter;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Outcome of NCenter's connect. The session is clean, so each connect subscribes the device's own
 * topic again.
 */
public class ConnectListener implements IMqttActionListener {

    private final NCenter service;

    public ConnectListener(NCenter service) {
        this.service = service;
    }

    @Override
    public void onSuccess(IMqttToken token) {
        Log.v(Constants.ALLETIX_LOGGER_TAG, "Connected.");
        // A successful connect sets retryDelay back to zero.
        service.retryDelay = 0;
        // Group 0 with no tag is the device's own topic, as in /<installId>/APP1/0/null/alice.
        service.subscribeGroup(0, null);
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        // Only logged; nothing here schedules another connect.
        Log.w(Constants.ALLETIX_LOGGER_TAG, "Connect failed", exception);
    }
}
