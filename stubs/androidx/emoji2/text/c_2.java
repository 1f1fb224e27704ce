// Stand-in (compile only) for emoji2's API 28 signature helper, named as R8 left it; nothing runs it.
package androidx.emoji2.text;

import signatures.SignatureHelper;

public class c_2 extends SignatureHelper {
    public c_2(int kind) {
        super(kind);
    }
}
