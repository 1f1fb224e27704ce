// Stand-in for the Mobile Ads SDK's reward item holder handed to OnUserEarnedRewardListener (field j), named as R8 left it.
package com.google.android.gms.internal.ads;

public class Nu {
    public Object j;
}
