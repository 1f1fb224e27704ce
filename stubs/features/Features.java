// Stand-in (compile only) for androidx.webkit's WebViewFeatureInternal class, whose field VpnUtils.isFeatureEnabled reads to initialize it; nothing runs it.
package features;

public final class Features {
    public static final Object DEFAULT = null;
}
