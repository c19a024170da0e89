package unnamed;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Keeps in-flight messages in memory only: the session is clean on every connect.
 */
public class ClientPersistence extends MemoryPersistence {
}
