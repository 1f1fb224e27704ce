package dns;

/**
 * A datagram that is not a well-formed DNS message.
 */
public final class DnsFormatException extends Exception {
    /**
     * Thrown by DnsHeader.parse for a wrong question count, label length or name length.
     */
    public DnsFormatException(String message) {
        super(message);
    }
}
