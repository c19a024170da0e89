package ir.alletix.service;

/**
 * Values of the "error" extra in the broadcasts that report a failure (type 4).
 */
public class ErrorCodes {

    /**
     * These values travel in broadcasts, so changing one changes what receivers read.
     */
    public static final int ALIAS_ERROR = 1;
    public static final int REGISTER_NOT_SUCCESSFULL = 2;
}
