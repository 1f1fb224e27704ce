// Stands for kotlin.coroutines.Continuation under its renamed name; only the app.net suspend blocks
// (dead once Hd is Kotlin) use it.
package continuations;

import kotlin.coroutines.Continuation;

public interface Resumable<T> extends Continuation<T> {
}
