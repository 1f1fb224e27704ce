// Stand-in for Play Core's update component, which provides the update manager lazily.
package inject;

import providers.LazyProvider;

import update.ContextModule;

public class Component {
    public final LazyProvider managerProvider;

    public Component(ContextModule module) {
        this.managerProvider = new LazyProvider(module);
    }
}
