package hashing;

/**
 * The three MD4 round functions: kind 0 is F (x and y, else z), kind 1 is G (majority), kind 2 is H (parity).
 */
public final class BooleanOp {
    public final int kind;

    public BooleanOp(int kind) {
        this.kind = kind;
    }

    public int apply(int x, int y, int z) {
        switch (kind) {
            case 0:
                return (x & y) | (~x & z);
            case 1:
                return (x & y) | (x & z) | (y & z);
            // Any kind other than 0 or 1 lands here and gives H, the parity function.
            default:
                return x ^ y ^ z;
        }
    }
}
