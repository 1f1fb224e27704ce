// Stand-in (compile only) for emoji2's FontRequestEmojiCompatConfig (its metadata loader), named as R8 left it; nothing runs it.
package androidx.emoji2.text;

public class r_2 {
    public final j_2 loader;

    public r_2(q_2 loader) {
        this.loader = loader;
    }
}
