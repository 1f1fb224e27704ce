// STAND-IN for Play Billing's PendingPurchasesParams (enableOneTimeProducts), named as R8 left it.
package f1;

public final class i_2 {

    public i_2(int kind) {}
}
