package unnamed;

/**
 * A message between two devices: one to send (toClientId) or one received (from).
 */
public class DirectMessage {

    /**
     * from is null on an outgoing message and toClientId is null on a received one.
     */
    public final String from;
    public final String toClientId;
    public final String body;

    public DirectMessage(String from, String toClientId, String body) {
        this.from = from;
        this.toClientId = toClientId;
        this.body = body;
    }
}
