// STAND-IN (compile only) for a Mobile Ads SDK global, read by WorkerTask mode 4 only as a class-init barrier.
package common;

public final class GlobalState {
}
