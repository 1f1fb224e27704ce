package assertion;

import error.InvalidPacketException;

public final class Assertions {
    private Assertions() {
    }

    /**
     * Fails the read of a malformed packet.
     */
    public static void assertTrue(boolean condition) {
        // A false condition throws InvalidPacketException; true returns with no effect.
        if (!condition) {
            throw new InvalidPacketException();
        }
    }
}
