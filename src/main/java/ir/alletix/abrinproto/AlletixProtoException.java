package ir.alletix.abrinproto;

/**
 * A failure of the MQTT client: no connection, a lost connection or a refused call.
 */
public class AlletixProtoException extends Exception {

    /**
     * Keeps the client library's exception as the cause.
     */
    public AlletixProtoException(Throwable cause) {
        super(cause);
    }
}
