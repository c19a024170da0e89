/*
 * Gathers the string keys, intent actions, endpoints and numeric codes shared by the push client.
 * The preference file SECURE_DB and the keys DEVICE, DEVICE_ALIAS and INSTALLATION_ID name where
 * the cloud service caches its identifiers. Two endpoints can be overridden through system
 * properties, which are read once when the class initialises.
 */
package ir.alletix.service;

public class Constants {

    /**
     * Action set on every intent that starts, binds or stops the NCenter service.
     */
    public static final String ACTION_NCENTER_SERVICE = "ir.alletix.NetworkDispatcher";
    public static final String ACTION_CONNECTION_INITIATOR = "ir.alletix.intent.INITIATE";
    public static final String ACTION_EVENT = "EVENT";
    protected static final String APP_LIST = "APP_LIST";
    /**
     * Key for the hashed device ID; it is protected, so it is visible only within this package and
     * to subclasses.
     */
    protected static final String DEVICE = "DEVICE_ID";
    public static final String DEVICE_ALIAS = "ALIAS";
    public static final String HOST = "push-service.example";
    public static final String INSTALLATION_ID = "INSTALLATION_ID";
    public static final String PERMISSION_STRING_ALLETIX = ".permission.ALLETIX_MESSAGING";
    /**
     * Read during class initialisation, so setting the property later has no effect.
     */
    public static final String SERVICE_URI = System.getProperty("ir.alletix.SERVICE_URI", "http://api.push-service.example/device");
    public static final String WAIT_FOR_CONNECTION = "ir.alletix.WAIT_FOR_CONNECT_TIME";
    /**
     * The ACK_TYPE and MESSAGE_TYPE groups use the same values 1 to 3 in the same order: push
     * notification, query devices, message.
     */
    public static final int ACK_TYPE_MESSAGE = 3;
    public static final int ACK_TYPE_PUSH_NOTIFICATION = 1;
    public static final int ACK_TYPE_QUERY_DEVICES = 2;
    public static final int CHAT_TYPE_EVENT = 3;
    public static final int CHAT_TYPE_MESSAGE = 1;
    public static final int CHAT_TYPE_PRESENCE = 2;
    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int LOADER_ID_APPS = 1;
    public static final int MESSAGE_TYPE_MESSAGE = 3;
    public static final int MESSAGE_TYPE_PUSH_NOTIFICATION = 1;
    public static final int MESSAGE_TYPE_QUERY_DEVICES = 2;
    public static final int MOBILE_HEARTBEAT_DATA_INTERVAL = 299;
    public static final String ALLETIX_LOGGER_TAG = "ir.alletix";

    /**
     * NCenter endpoint: TCP to HOST on port 4240, unless the system property ir.alletix.NCENTER_URL names another.
     */
    protected static final String NCENTER_URL = System.getProperty("ir.alletix.NCENTER_URL", "tcp://" + HOST + ":4240");
    protected static final String ACTION_ERROR = "ERROR";
    protected static final String ACTION_MESSAGE = "RECEIVE";
    protected static final String ACTION_REGISTER = "REGISTRATION";
    protected static final String ACTION_UNREGISTER = "UNREGISTER";
    /**
     * Name of the preferences file, opened with MODE_PRIVATE, that holds the alias, device ID and
     * installation ID.
     */
    protected static final String SECURE_DB = "SECURE_DB";
    protected static final String TOKEN = "TOKEN";
}
