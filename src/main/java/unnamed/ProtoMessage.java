package unnamed;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * One MQTT message; its payload is a packed packet.
 */
public class ProtoMessage extends MqttMessage {

    public ProtoMessage(byte[] payload) {
        // QoS and the retained flag keep Paho's defaults.
        super(payload);
    }
}
