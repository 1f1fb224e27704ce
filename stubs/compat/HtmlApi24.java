// Stands for androidx.core's HtmlCompat.Api24Impl.fromHtml under the renamed name compat.HtmlApi24: it hands on to Html.fromHtml(source, 0).
package compat;

import android.text.Html;
import android.text.Spanned;

public final class HtmlApi24 {
    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source, 0);
    }
}
