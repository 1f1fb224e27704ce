// Stand-in (compile only) for a Mobile Ads SDK JSON holder (field d) written by VpnUtils.toJson/writeValue, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

import org.json.JSONObject;

public class Er {
    public JSONObject d;
}
