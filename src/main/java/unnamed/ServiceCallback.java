package unnamed;

/**
 * The app side's name for the listener that NCenter calls with direct messages.
 */
public interface ServiceCallback extends MessageListener {
}
