package error;

/**
 * A received packet or option is malformed.
 */
public class InvalidPacketException extends RuntimeException {
    /**
     * Carries no message, so callers only learn that the bytes did not parse.
     */
    public InvalidPacketException() {
        super();
    }
}
