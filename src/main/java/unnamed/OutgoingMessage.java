package unnamed;

/**
 * A direct message that the app sends to another device.
 */
public class OutgoingMessage {

    /**
     * target becomes the receiver's client ID and payload becomes the message body.
     */
    public final String target;
    public final String topic;
    public final String payload;

    public OutgoingMessage(String target, String topic, String payload) {
        this.target = target;
        this.topic = topic;
        this.payload = payload;
    }
}
