/*
 * Models one message packet: the packet type inherited from Packet plus thirteen fields packed at
 * indexes 1 to 13, covering content, sender, target device, topic, delivery, ttl and expiry
 * values. Identity rests on uid alone, so equals and hashCode treat two buffers with the same uid
 * as the same message, whatever else they hold.
 */
package ir.alletix.entities;

import unnamed.PackIndex;
import unnamed.Packable;

@Packable
public final class MessageBuffer extends Packet {

    @PackIndex(index = 1)
    private int type;
    @PackIndex(index = 2)
    private String msgItemId;
    @PackIndex(index = 3)
    private String uid;
    @PackIndex(index = 4)
    private String title;
    /**
     * creator, ttl and expired have no setter in this class, so within it they are set only by the
     * full constructor.
     */
    @PackIndex(index = 5)
    private String body;
    @PackIndex(index = 6)
    private String creator;
    @PackIndex(index = 7)
    private int delivery;
    @PackIndex(index = 8)
    private long ttl;
    @PackIndex(index = 9)
    private long expired;
    @PackIndex(index = 10)
    private String from;
    @PackIndex(index = 11)
    private String toClientId;
    @PackIndex(index = 12)
    private String topic;
    @PackIndex(index = 13)
    private String metadata;

    public MessageBuffer() {
    }

    /**
     * The appId argument lands in msgItemId and device lands in toClientId; from and topic are not
     * set here and stay null until their setters run.
     */
    public MessageBuffer(byte packetType, int type, String appId, String uid, String device, String title, String body, String creator, int delivery, long ttl, long expired, String metadata) {
        super(packetType);
        this.type = type;
        this.msgItemId = appId;
        this.uid = uid;
        this.toClientId = device;
        this.title = title;
        this.body = body;
        this.creator = creator;
        this.delivery = delivery;
        this.ttl = ttl;
        this.expired = expired;
        this.metadata = metadata;
    }

    @Override
    public boolean equals(Object other) {
        // After the class check only uid is compared, so two buffers with uid "A" but different
        // bodies are equal, and two buffers with null uid are equal as well.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final MessageBuffer msg = (MessageBuffer) other;
        if (this.uid == null) {
            if (msg.uid != null) {
                return false;
            }
        } else if (!this.uid.equals(msg.uid)) {
            return false;
        }
        return true;
    }

    public String getBody() {
        return body;
    }

    public String getCreator() {
        return creator;
    }

    public int getDelivery() {
        return delivery;
    }

    public long getExpired() {
        return expired;
    }

    public String getFrom() {
        return from;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getMsgItemId() {
        return msgItemId;
    }

    public String getTitle() {
        return title;
    }

    public String getToClientId() {
        return toClientId;
    }

    public String getTopic() {
        return topic;
    }

    public long getTtl() {
        return ttl;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The hash of uid, counting null as 0, as equality depends on uid alone.
     */
    @Override
    public int hashCode() {
        return uid != null ? uid.hashCode() : 0;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDelivery(int delivery) {
        this.delivery = delivery;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setMsgItemId(String msgItemId) {
        this.msgItemId = msgItemId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToClientId(String toClientId) {
        this.toClientId = toClientId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "MessageBuffer ID: " + uid;
    }
}
