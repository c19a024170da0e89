package unnamed;

import ir.alletix.service.NCenter;

import org.eclipse.paho.client.mqttv3.TimerPingSender;

/**
 * Sends the keep-alive pings of NCenter's connection on a timer.
 */
public class ConnectionWatcher extends TimerPingSender {

    /**
     * service is not kept; TimerPingSender gets its client from Paho through init.
     */
    public ConnectionWatcher(NCenter service) {
    }
}
