/*
 * Holds one MainActivity reference in a final field set at construction.
 */
package app.main;

import com.alvadex.sstp.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
