// Stand-in (compile only) for emoji2's MetadataRepoLoader (a = load), named as R8 left it; nothing runs it.
package androidx.emoji2.text;

public interface j_2 {
    void a(l_2 callback);
}
