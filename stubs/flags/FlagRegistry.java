// STAND-IN (compile only) for the Mobile Ads SDK's flag registry (WorkerTask mode 4 reads a Boolean flag); nothing runs it.
package flags;

import com.google.android.gms.internal.ads.h8;

import java.util.HashMap;
import java.util.Map;

public final class FlagRegistry {

    public static final FlagRegistry instance = new FlagRegistry();

    public final Map<Object, Object> values = new HashMap<>();

    private FlagRegistry() {
        values.put(h8.O0, Boolean.FALSE);
    }
}
