package unnamed;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Direct messages in the order they came, for the app to take.
 */
public class MessageStore extends LinkedBlockingQueue<DirectMessage> {
}
