// Stand-in (compile only) for emoji2's loader callback that shuts its executor down, named as R8 left it; nothing runs it.
package androidx.emoji2.text;

import com.google.android.gms.internal.play_billing.p0_2;

import java.util.concurrent.ThreadPoolExecutor;

public class l_2 {
    public l_2(p0_2 callback, ThreadPoolExecutor executor) {
    }
}
