// Stand-in for the Mobile Ads SDK's RewardItem (b = getAmount, c = getType), named as R8 left it.
package com.google.android.gms.internal.ads;

import android.os.RemoteException;

public abstract class gd {
    public abstract int b() throws RemoteException;

    public abstract String c() throws RemoteException;
}
