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

    private final String archId;
    private final int showID;

    public SubscribeListener(NCenter service, String archId, int showID) {
        this.archId = archId;
        this.showID = showID;
    }

    @Override
    public void onSuccess(IMqttToken token) {
        Log.v(Constants.ALLETIX_LOGGER_TAG, "Subscribed to group " + showID + " of " + archId);
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        Log.w(Constants.ALLETIX_LOGGER_TAG, "Subscribe to group " + showID + " of " + archId + " failed", exception);
    }
}
