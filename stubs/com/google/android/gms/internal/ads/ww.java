// STAND-IN for the ads SDK's list of preferred route features passed to app.net.SdkCompat
// (an ads/media outline nothing calls); it is a List<String> as RouteDiscoveryPreference.Builder needs.
package com.google.android.gms.internal.ads;

import java.util.ArrayList;

public class ww extends ArrayList<String> {
}
