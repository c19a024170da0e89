package ir.alletix.service;

/**
 * Thrown when the app holds no resource under the name that a push asks for.
 */
public class ResourceNotFoundException extends Exception {
}
