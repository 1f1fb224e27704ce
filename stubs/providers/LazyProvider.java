// Stand-in for Play Core's double-check provider: it makes the update manager once and hands out the same one.
package providers;

import update.ContextModule;
import update.UpdateManager;

public class LazyProvider {
    private final ContextModule module;
    private UpdateManager instance;

    public LazyProvider(ContextModule module) {
        this.module = module;
    }

    public synchronized Object get() {
        if (instance == null) {
            instance = new UpdateManager(module.context);
        }
        return instance;
    }
}
