/*
 * Runnable that carries one of three deferred jobs, chosen by kind, with its inputs held in three
 * untyped slots that run casts back to the types that kind needs. Kind 0 routes a transport
 * request to its named backend and runs it inside the scheduler's critical section. Kind 1 loads
 * the emoji font through the font config found for the held context and reports any failure to the
 * callback. Any other kind builds the app list search field for the main activity and posts the
 * list build to a handler. Slot types that do not match the kind make run fail with a
 * ClassCastException.
 */
package app.transport;

import androidx.emoji2.text.r_2;

import events.EventContext;
import events.TransportRequest;

import backend.TransportBackend;

import loader.ContextHolder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.emoji2.text.j_2;
import androidx.emoji2.text.l_2;
import androidx.emoji2.text.q_2;

import app.main.VpnAppListBuilder;
import app.util.AppHelpers;
import app.vpn.util.VpnUtils;

import com.alvadex.sstp.MainActivity;
import com.alvadex.sstp.MainReceiver;
import com.google.android.gms.internal.play_billing.p0_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONArray;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object callback;

    /**
     * Fixes kind 0, so the slots hold the scheduler, the request and the event context in that
     * order.
     */
    public DeferredTask(TransportScheduler scheduler, TransportRequest transportRequest, schedule.TransportExecutor transportExecutor, EventContext eventContext) {
        this.kind = 0;
        this.target = scheduler;
        this.payload = transportRequest;
        this.callback = eventContext;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TransportScheduler scheduler = (TransportScheduler)this.target;
                TransportRequest transportRequest = (TransportRequest)this.payload;
                String backendName = transportRequest.backendName;
                EventContext eventContext = (EventContext)this.callback;
                Logger logger = TransportScheduler.LOGGER;
                try {
                    // A backend name with no registration only logs a warning; nothing is
                    // scheduled and run returns normally.
                    TransportBackend transportBackend = scheduler.backendRegistry.get(backendName);
                    if (transportBackend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    } else {
                        // The backend decorates the context before the guarded task is built, so
                        // the task receives the decorated context rather than the original.
                        EventContext decorated = ((factory.TransportFactory)transportBackend).decorate(eventContext);
                        sync.CriticalSectionGuard sectionGuard = scheduler.guard;
                        // Scheduling happens inside the guard's critical section, and the cast
                        // requires that guard to be an EventScheduler.
                        GuardedTask guardedTask = new GuardedTask(scheduler, transportRequest, decorated, 0);
                        ((store.EventScheduler)sectionGuard).runInCriticalSection(guardedTask);
                    }
                }
                catch (Exception exception) {
                    // Any exception from the lookup, the decoration or the critical section is
                    // logged and swallowed, so the thread running this task carries on.
                    logger.warning("Error scheduling event " + exception.getMessage());
                }
                break;
            case 1:
                ContextHolder contextHolder = (ContextHolder)this.target;
                p0_2 loaderCallback = (p0_2)this.payload;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor)this.callback;
                try {
                    // A missing font config becomes a RuntimeException, which the catch below
                    // turns into a failure callback.
                    r_2 config = AppHelpers.findEmojiFontConfig(contextHolder.context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    q_2 fontLoader = (q_2)(j_2)config.loader;
                    // The executor is stored in the loader while holding the monitor of its d
                    // field, and this happens before the load starts.
                    synchronized (fontLoader.d) {
                        fontLoader.f = threadPoolExecutor;
                    }
                    ((j_2)config.loader).a(new l_2(loaderCallback, threadPoolExecutor));
                }
                catch (Throwable throwable) {
                    // On failure the callback is told first and then the executor is shut down;
                    // the success path leaves the executor running.
                    loaderCallback.h(throwable);
                    threadPoolExecutor.shutdown();
                }
                break;
            default: 
                MainActivity mainActivity = (MainActivity)this.target;
                LinearLayout linearLayout = (LinearLayout)this.payload;
                Handler handler = (Handler)this.callback;
                WeakReference weakReference = MainActivity.weakInstance;
                PackageManager packageManager = mainActivity.getPackageManager();
                // Each package info includes its requested permissions.
                List<PackageInfo> list = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
                // A null package list fails here with a NullPointerException instead of later
                // inside the list builder.
                Intrinsics.checkNotNullExpressionValue(list, "getInstalledPackages(...)");
                AtomicBoolean dialogFlag = MainReceiver.systemDialogFlag;
                // The deny and allow lists and the start preference (false when unset) are read
                // here and handed to the list builder.
                JSONArray denyList = VpnUtils.readConfigArray("deny");
                JSONArray allowList = VpnUtils.readConfigArray("allow");
                boolean startEnabled = (Boolean)VpnUtils.getPrefValue(Boolean.FALSE, "start");
                SearchView searchView = new SearchView(mainActivity);
                // The activity itself is every listener, both on the search view and on its inner
                // text box.
                searchView.setOnQueryTextListener(mainActivity);
                searchView.setOnQueryTextFocusChangeListener(mainActivity);
                // The IME action is saved in the tag so it can be restored later.
                searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                searchView.setTag(Integer.valueOf(searchView.getImeOptions()));
                searchView.setLayoutParams(linearLayout.getLayoutParams());
                // The inner text box is found by the framework's resource name; if the SearchView
                // layout lacks it, the null check below throws.
                View view = searchView.findViewById(mainActivity.getResources().getIdentifier("android:id/search_src_text", null, null));
                Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
                EditText editText = (EditText)view;
                editText.setOnEditorActionListener(mainActivity);
                editText.setOnKeyListener(mainActivity);
                // The list build is posted to the handler instead of running inline, so this task
                // returns at once.
                handler.post(new VpnAppListBuilder(linearLayout, mainActivity, searchView, startEnabled, list, packageManager, denyList, allowList));
                return;
        }
    }

    /**
     * General constructor: the caller picks the kind and must pass slot objects of the types that
     * kind casts to.
     */
    public DeferredTask(Object target, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
    }
}
