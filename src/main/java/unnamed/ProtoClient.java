/*
 * Narrow view of the MQTT client, so the code that uses it handles only AlletixProtoException and
 * never Paho's own exceptions; AsyncProtoClient implements it.
 */
package unnamed;

import ir.alletix.abrinproto.AlletixProtoException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * The MQTT client as NCenter uses it.
 */
public interface ProtoClient {

    boolean isConnected();

    IMqttToken subscribe(String topic, int qos) throws AlletixProtoException;

    void publish(String topic, ProtoMessage message) throws AlletixProtoException;

    void publishWithCallback(String topic, ProtoMessage message, Object context, IMqttActionListener callback) throws AlletixProtoException;

    void disconnect() throws AlletixProtoException;

    void setCallback(MqttCallback callback);

    /**
     * Returns once the connect has started; the result goes to callback, or a caller can wait on
     * the Token.
     */
    Token connect(ConnectOptions options, Object context, IMqttActionListener callback) throws AlletixProtoException;

    /**
     * Lets a caller block on a connect without seeing Paho's token type or its MqttException.
     */
    interface Token {
        void waitForCompletion() throws AlletixProtoException;
    }
}
