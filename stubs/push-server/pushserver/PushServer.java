/*
 * Stand-in for the push server, for the example and the tests (test scope): device registration
 * over HTTP and an embedded Moquette MQTT broker that admits only a registered install ID with the
 * token it was given, both on 127.0.0.1. The operator's side publishes to devices and reads what
 * devices published.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PushServer {

    /** app ID -> the package it belongs to */
    private final Map<String, String> apps;
    /** install ID -> token */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** install ID -> the fields its registration sent */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> published = new ConcurrentHashMap<>();
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final Server broker = new Server();
    public final String serviceUri;
    public final String brokerUri;

    public PushServer(Map<String, String> apps) throws IOException {
        this.apps = apps;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/device/register", this::register);
        http.start();
        serviceUri = "http://127.0.0.1:" + http.getAddress().getPort() + "/device";

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("persistence_enabled", "false");
        props.setProperty("allow_anonymous", "false");
        props.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new Recorder()), null,
                (clientId, user, password) -> user != null && password != null
                        && new String(password, StandardCharsets.UTF_8).equals(tokens.get(user)), null);
        brokerUri = "tcp://127.0.0.1:" + port;
    }

    /**
     * A known app ID with its own package gets status 200, the install ID as regid and a new
     * token; anything else gets status 403 and an empty token.
     */
    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> params = new ConcurrentHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] field = pair.split("=", 2);
            params.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        String iid = params.get("iid");
        JSONObject answer = new JSONObject();
        try {
            if (iid != null && params.containsKey("appname") && params.get("appname").equals(apps.get(params.get("app")))) {
                String token = UUID.randomUUID().toString();
                tokens.put(iid, token);
                registrations.put(iid, params);
                answer.put("statusCode", 200).put("regid", iid).put("token", token);
            } else {
                answer.put("statusCode", 403).put("regid", "").put("token", "");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Publishes to whoever subscribes topic now, at QoS 0. */
    public void publish(String topic, byte[] payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "operator");
    }

    /** What devices published on topic, oldest first. */
    public List<byte[]> published(String topic) {
        return new ArrayList<>(published.getOrDefault(topic, Collections.emptyList()));
    }

    /** How many times devices subscribed topic. */
    public int subscriptions(String topic) {
        return Collections.frequency(subscriptions, topic);
    }

    public boolean connected(String clientId) {
        for (ClientDescriptor client : broker.listConnectedClients()) {
            if (client.getClientID().equals(clientId))
                return true;
        }
        return false;
    }

    private class Recorder extends AbstractInterceptHandler {

        @Override
        public String getID() {
            return "push-server-recorder";
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            ByteBuf payload = msg.getPayload();
            byte[] bytes = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), bytes);
            published.computeIfAbsent(msg.getTopicName(), topic -> new CopyOnWriteArrayList<>()).add(bytes);
            super.onPublish(msg);
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            subscriptions.add(msg.getTopicFilter());
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }
    }
}
