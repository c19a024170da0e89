/*
 * Paho's callback on NCenter's client: a lost connection goes to handleConnectionError, and each
 * arriving message goes to handleIncoming with its topic and its payload wrapped as a
 * ProtoMessage.
 */
package unnamed;

import ir.alletix.service.NCenter;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Hands what the broker delivers, and the loss of the connection, to NCenter.
 */
public class ConnectionCallback implements MqttCallback {

    private final NCenter service;

    public ConnectionCallback(NCenter service) {
        this.service = service;
    }

    @Override
    public void connectionLost(Throwable cause) {
        service.handleConnectionError(cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        service.handleIncoming(topic, new ProtoMessage(message.getPayload()));
    }

    /**
     * Delivery is not tracked here; a caller that needs it passes a listener to
     * publishWithCallback.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
