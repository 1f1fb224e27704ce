// STAND-IN for Play Billing's AcknowledgePurchaseParams, named as R8 left it; j is the purchase token.
package X;

public final class a_2 {

    public String j;

    public a_2(int kind) {}
}
