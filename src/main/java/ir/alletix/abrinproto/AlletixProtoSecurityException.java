package ir.alletix.abrinproto;

/**
 * The broker refused the device's credentials (install ID and token).
 */
public class AlletixProtoSecurityException extends AlletixProtoException {

    /**
     * A subclass, so a catch of AlletixProtoException also catches a refused login.
     */
    public AlletixProtoSecurityException(Throwable cause) {
        super(cause);
    }
}
