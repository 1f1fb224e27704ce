// Stand-in for Play Core's PlayCoreDialogWrapperActivity (shows the update confirmation). The update stand-in never
// reports an update, so nothing starts it.
package com.google.android.play.core.common;

import android.app.Activity;

public class PlayCoreDialogWrapperActivity extends Activity {
}
