// Stands for kotlinx.coroutines.CoroutineScope under its renamed name; only the app.net suspend blocks use it.
package scopes;

import kotlinx.coroutines.CoroutineScope;

public interface TaskScope extends CoroutineScope {
}
