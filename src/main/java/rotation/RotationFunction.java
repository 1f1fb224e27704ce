package rotation;

/**
 * Rotates a 32-bit word left. The int only tells the lambdas R8 merged here apart; there is one kind.
 */
public final class RotationFunction {
    public final int kind;

    public RotationFunction(int kind) {
        this.kind = kind;
    }

    public int rotate(int value, int shift) {
        // Java masks shift counts to 5 bits, so shifts 0 and 32 return value unchanged.
        return (value << shift) | (value >>> (32 - shift));
    }
}
