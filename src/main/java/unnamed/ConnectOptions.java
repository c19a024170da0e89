package unnamed;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * Connect options with the protocol version as the push server numbers it.
 */
public class ConnectOptions extends MqttConnectOptions {

    /**
     * Version 1 speaks MQTT 3.1.1; any other lets Paho choose.
     */
    public void setVersion(int version) {
        // With MQTT_VERSION_DEFAULT, Paho tries 3.1.1 first and falls back to 3.1.
        setMqttVersion(version == 1 ? MQTT_VERSION_3_1_1 : MQTT_VERSION_DEFAULT);
    }
}
