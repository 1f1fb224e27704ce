package hashing;

import java.nio.IntBuffer;

import rotation.RotationFunction;

/**
 * One MD4 step of round 0, 1 or 2: rotl(a + op(b, c, d) + X[k] + K[round], s), with X the block's 16 words.
 */
public final class RoundFunction {
    /**
     * Indexed by round, and round 0 adds 0. A round above 2 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] ROUND_CONSTANTS = {0, 0x5A827999, 0x6ED9EBA1};

    public final RotationFunction rotation;
    public final BooleanOp op;
    public final IntBuffer words;
    public final int round;

    public RoundFunction(RotationFunction rotation, BooleanOp op, IntBuffer words, int round) {
        this.rotation = rotation;
        this.op = op;
        this.words = words;
        this.round = round;
    }

    public Integer apply(int a, int b, int c, int d, int k, int s) {
        // Int addition wraps modulo 2^32, which is what MD4 needs.
        return rotation.rotate(a + op.apply(b, c, d) + words.get(k) + ROUND_CONSTANTS[round], s);
    }
}
