package unnamed;

/**
 * An event of the client's connection, for NCenter.handleEvent.
 */
public class ClientEvent {
}
