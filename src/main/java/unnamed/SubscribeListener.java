/*
 * Paho listener for one group subscription. The app ID and sequence given at construction serve
 * only to label the verbose log on success and the warning, with its exception, on failure;
 * nothing is retried here.
 */
package unnamed;

import android.util.Log;

import ir.alletix.service.Constants;
import ir.alletix.service.NCenter;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Logs whether a group subscription of NCenter went through.
 */
public class SubscribeListener implements IMqttActionListener {

    private final String appId;
    private final int sequence;

    public SubscribeListener(NCenter service, String appId, int sequence) {
        this.appId = appId;
        this.sequence = sequence;
    }

    @Override
    public void onSuccess(IMqttToken token) {
        // For example, appId APP1 and sequence 5 log "Subscribed to group 5 of APP1".
        Log.v(Constants.ALLETIX_LOGGER_TAG, "Subscribed to group " + sequence + " of " + appId);
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        Log.w(Constants.ALLETIX_LOGGER_TAG, "Subscribe to group " + sequence + " of " + appId + " failed", exception);
    }
}
