// STAND-IN for Play Billing's BillingFlowParams.Builder, named as R8 left it (j product details params list,
// k subscription update params); d() builds.
package K;

import java.util.ArrayList;

public final class a_2 {

    public ArrayList j;
    public Object k;

    public a_2(int kind, boolean flag) {}

    /** build: the stand-in's flow params are the builder itself. */
    public a_2 d() {
        if (j == null || j.isEmpty()) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        return this;
    }
}
