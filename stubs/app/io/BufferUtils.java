// Stand-in (compile only) for androidx.core's TypefaceCompatUtil.mmap, used by FontTask.ComposeCallback; nothing runs it.
package app.io;

import android.content.Context;
import android.net.Uri;

import java.nio.MappedByteBuffer;

public final class BufferUtils {
    public static MappedByteBuffer mapFontFile(Context context, Uri uri) {
        throw new UnsupportedOperationException();
    }
}
