/*
 * Reports two outcomes to the user through MainActivity.showMessage: a failed task's full stack
 * trace with code 0, and an earned ad reward with code -2. The reward's amount and type are read
 * from the item held in the reward's j field.
 */
package app.main;

import android.os.RemoteException;

import ads.RewardListener;

import kotlin.jvm.internal.Intrinsics;

import com.alvadex.sstp.MainActivity;
import com.google.android.gms.internal.ads.Nu;
import com.google.android.gms.internal.ads.gd;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

import logging.AdLog;

import tasks.FailureListener;

public final class RewardUpdateCallback implements RewardListener, FailureListener {
    public final MainActivity activity;

    public RewardUpdateCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // tasks.FailureListener
    public void onFailure(Exception exc) {
        WeakReference weakReference = MainActivity.weakRef;
        StringWriter stringWriter = new StringWriter();
        // The whole stack trace, not just the exception message, goes into the shown text.
        exc.printStackTrace(new PrintWriter(stringWriter));
        this.activity.showMessage("appUpdateManager: " + stringWriter, 0);
    }

    @Override // ads.RewardListener
    public void onReward(Nu reward) {
        WeakReference weakReference = MainActivity.weakRef;
        gd rewardItem = (gd) reward.j;
        // Amount stays 0 when there is no item or when the call throws RemoteException, which is
        // only logged.
        int amount = 0;
        if (rewardItem != null) {
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                amount = rewardItem.b();
            } catch (RemoteException e2) {
                AdLog.log("Could not forward getAmount to RewardItem", e2);
            }
        }
        String type = null;
        if (rewardItem != null) {
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                type = rewardItem.c();
            } catch (RemoteException e3) {
                AdLog.log("Could not forward getType to RewardItem", e3);
            }
        }
        // This throws if no type was obtained, so the reward message appears only with a known
        // type. For example, amount 5 and type "coins" give "Cool. You got a 5 coins thank you!".
        Intrinsics.checkNotNullExpressionValue(type, "getType(...)");
        this.activity.showMessage("Cool. You got a " + amount + " " + type + " thank you!", -2);
    }
}
