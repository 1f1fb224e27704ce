// Stand-in (compile only) for androidx.webkit's WebViewFeatureInternal feature type, as R8 left it in VpnUtils.isFeatureEnabled; nothing runs it.
package features;

public interface Feature {
}
