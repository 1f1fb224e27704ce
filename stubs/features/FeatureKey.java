// Stand-in (compile only) for androidx.webkit's ApiFeature (feature name, framework/runtime support), as R8 left it in VpnUtils.isFeatureEnabled; nothing runs it.
package features;

import java.util.HashSet;
import java.util.Set;

public class FeatureKey implements Feature {
    public static final Set<Feature> ALL = new HashSet<>();

    public String name;

    /**
     * These give a fixed false here. androidx.webkit checks the API level and the installed
     * WebView.
     */
    public boolean isFrameworkSupported() {
        return false;
    }

    public boolean isRuntimeSupported() {
        return false;
    }
}
