// Stand-in (compile only) for emoji2's DefaultEmojiCompatConfigHelper (signatures of a provider package); nothing runs it.
package signatures;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureHelper {
    public SignatureHelper(int kind) {
    }

    /**
     * Always throws here; emoji2's helper returns the package's signatures from PackageManager.
     */
    public Signature[] getSignatures(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        throw new UnsupportedOperationException();
    }
}
