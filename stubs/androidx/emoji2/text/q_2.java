// Stand-in (compile only) for emoji2's FontRequestMetadataLoader (a context, d lock / d() fetchFonts, f executor,
// h callback, b() cleanUp), named as R8 left it; nothing runs it.
package androidx.emoji2.text;

import android.content.Context;
import android.net.Uri;

import androidx.core.provider.FontRequest;

import com.google.android.gms.internal.play_billing.p0_2;

import java.util.concurrent.Executor;

public class q_2 implements j_2 {
    public final Context a;
    public final Object d = new Object();
    public Executor f;
    public p0_2 h;

    public q_2(Context context, FontRequest request) {
        this.a = context;
    }

    public void a(l_2 callback) {
    }

    public void b() {
    }

    public FontInfo d() {
        throw new UnsupportedOperationException();
    }

    public static class FontInfo {
        public int result;
        public Uri fontUri;
    }
}
