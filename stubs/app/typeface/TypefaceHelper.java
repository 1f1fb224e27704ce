// Stand-in (compile only) for androidx.core's TypefaceCompat implementation, used by FontTask.ComposeCallback; nothing runs it.
package app.typeface;

import android.content.Context;
import android.graphics.Typeface;

import androidx.emoji2.text.q_2;

public class TypefaceHelper {
    public static TypefaceHelper impl;

    public Typeface createFromFontInfo(Context context, q_2.FontInfo[] fonts, int style) {
        throw new UnsupportedOperationException();
    }
}
