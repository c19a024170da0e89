/*
 * Adapts Paho's MqttAsyncClient to ProtoClient by passing each call straight to one wrapped
 * client. Any MqttException it throws is rethrown through convert, so callers deal only with
 * AlletixProtoException and can spot a refused login by its AlletixProtoSecurityException subtype.
 * connect wraps Paho's token in a Token whose wait converts errors in the same way.
 */
package unnamed;

import ir.alletix.abrinproto.AlletixProtoException;
import ir.alletix.abrinproto.AlletixProtoSecurityException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * ProtoClient over Paho's asynchronous client. Paho's exceptions arrive as AlletixProtoException,
 * a refused login as AlletixProtoSecurityException.
 */
public class AsyncProtoClient implements ProtoClient {

    /**
     * Built once in the constructor, and every method below delegates to it. The serverUri,
     * clientId, persistence and ping sender given there therefore hold for the object's whole
     * life.
     */
    private final MqttAsyncClient client;

    public AsyncProtoClient(String serverUri, String clientId, MqttClientPersistence persistence, MqttPingSender pingSender) throws AlletixProtoException {
        try {
            client = new MqttAsyncClient(serverUri, clientId, persistence, pingSender);
        } catch (MqttException e) {
            throw convert(e);
        }
    }

    /**
     * MqttSecurityException is a subtype of MqttException in Paho, so this test picks the subtype
     * first. A login the broker refuses becomes AlletixProtoSecurityException, and any other
     * failure a plain AlletixProtoException; both keep the Paho exception as their cause.
     */
    private static AlletixProtoException convert(MqttException e) {
        return e instanceof MqttSecurityException ? new AlletixProtoSecurityException(e) : new AlletixProtoException(e);
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public IMqttToken subscribe(String topic, int qos) throws AlletixProtoException {
        try {
            return client.subscribe(topic, qos);
        } catch (MqttException e) {
            throw convert(e);
        }
    }

    @Override
    public void publish(String topic, ProtoMessage message) throws AlletixProtoException {
        // Passes no context and no listener, so the caller learns nothing about delivery; only a
        // failure Paho raises at once is thrown.
        publishWithCallback(topic, message, null, null);
    }

    @Override
    public void publishWithCallback(String topic, ProtoMessage message, Object context, IMqttActionListener callback) throws AlletixProtoException {
        try {
            client.publish(topic, message, context, callback);
        } catch (MqttException e) {
            throw convert(e);
        }
    }

    @Override
    public void disconnect() throws AlletixProtoException {
        try {
            client.disconnect();
        } catch (MqttException e) {
            throw convert(e);
        }
    }

    @Override
    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    @Override
    public Token connect(ConnectOptions options, Object context, IMqttActionListener callback) throws AlletixProtoException {
        try {
            // Paho's connect returns at once. The outcome reaches callback together with context,
            // while the returned Token lets a caller block until the connect finishes.
            final IMqttToken token = client.connect(options, context, callback);
            return new Token() {
                @Override
                public void waitForCompletion() throws AlletixProtoException {
                    try {
                        // Blocks until Paho reports the connect done; a failed connect surfaces
                        // here as a converted exception, and a refused login as
                        // AlletixProtoSecurityException.
                        token.waitForCompletion();
                    } catch (MqttException e) {
                        throw convert(e);
                    }
                }
            };
        } catch (MqttException e) {
            throw convert(e);
        }
    }
}
