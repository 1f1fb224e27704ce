// STAND-IN (compile only) for the Mobile Ads SDK's click-signals source (WorkerTask mode 5); nothing runs it.
package bridge;

public interface SignalsBridge {

    Object getClickSignals(String input);
}
