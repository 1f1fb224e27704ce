/*
 * Runnable that passes its stored intent and MainActivity to IntentHandler.handle when run. The
 * kind value selects a branch, but kind 0 and every other kind make the same call, so the outcome
 * does not depend on it.
 */
package app.main;

import android.content.Intent;

import com.alvadex.sstp.MainActivity;

import intents.IntentHandler;

import java.lang.ref.WeakReference;

public final class IntentLauncher implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Intent intent;

    public IntentLauncher(MainActivity mainActivity, Intent intent, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.intent = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Intent intent = this.intent;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                WeakReference weakReference = MainActivity.weakRef;
                // The handler runs on whichever thread executes this Runnable.
                IntentHandler.handle(mainActivity, intent);
                break;
            default:
                WeakReference weakReference2 = MainActivity.weakRef;
                IntentHandler.handle(mainActivity, intent);
                break;
        }
    }
}
