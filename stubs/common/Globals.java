// STAND-IN (compile only) for the Mobile Ads SDK class holding GlobalState (WorkerTask mode 4 barrier).
package common;

public final class Globals {

    public static GlobalState state;

    private Globals() {}
}
