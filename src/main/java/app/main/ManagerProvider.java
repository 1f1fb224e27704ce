/*
 * Supplies the UpdateManager from a single process-wide component, creating that component on the
 * first call. Creation and read both happen while holding the UpdateComponents class lock, so
 * concurrent first calls build only one component. Later calls reuse it, whatever activity they
 * come from.
 */
package app.main;

import android.content.Context;

import com.alvadex.sstp.MainActivity;

import kotlin.jvm.functions.Function0;

import inject.Component;

import java.lang.ref.WeakReference;

import providers.LazyProvider;

import update.ContextModule;
import update.UpdateComponents;
import update.UpdateManager;

public final class ManagerProvider implements Function0 {
    public final MainActivity activity;

    public ManagerProvider(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Context context = this.activity;
        WeakReference weakReference = MainActivity.weakRef;
        Component component;
        // Lazily creates the shared component, preferring the application context.
        synchronized (UpdateComponents.class) {
            if (UpdateComponents.component == null) {
                Context applicationContext;
                // getApplicationContext can return null, in which case the activity itself is
                // handed to the module.
                ContextModule module = new ContextModule(
                        (applicationContext = context.getApplicationContext()) != null ? applicationContext : context, 0);
                UpdateComponents.component = new Component(module);
            }
            component = UpdateComponents.component;
        }
        return (UpdateManager) ((LazyProvider) component.managerProvider).get();
    }
}
