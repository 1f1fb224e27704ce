// Stand-in (compile only) for Play services' untracked service connection marker, named as R8 left it, used by ConnectionTracker; nothing runs it.
package C1;

import android.content.ServiceConnection;

public interface UntrackedServiceConnection extends ServiceConnection {
}
