/*
 * Rebuilds a container as the per-app VPN access list. It adds a toolbar with menu items and the
 * search view, then one switch per app that requests the INTERNET permission, and then adjusts
 * their checked state from the deny and allow lists. Menu clicks go to MainActivity. The
 * system_apps preference both sets a menu check mark and decides whether system apps are listed.
 * Any exception during the build is printed and ends it early.
 */
package app.main;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.Toolbar;

import app.vpn.util.VpnUtils;

import kotlin.jvm.internal.Intrinsics;

import com.alvadex.sstp.MainActivity;
import com.alvadex.sstp.MainReceiver;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.math.MathKt;

import org.json.JSONArray;

public final class VpnAppListBuilder implements Runnable {
    public final JSONArray allowedApps;
    public final LinearLayout container;
    public final JSONArray denyApps;
    public final MainActivity activity;
    public final boolean locked;
    public final PackageManager packageManager;
    public final List packageList;
    public final SearchView searchView;

    public VpnAppListBuilder(LinearLayout container, MainActivity mainActivity, SearchView searchView, boolean locked, List packageList, PackageManager packageManager, JSONArray denyApps, JSONArray allowedApps) {
        this.container = container;
        this.activity = mainActivity;
        this.searchView = searchView;
        this.locked = locked;
        this.packageList = packageList;
        this.packageManager = packageManager;
        this.denyApps = denyApps;
        this.allowedApps = allowedApps;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LinearLayout linearLayout = this.container;
        MainActivity mainActivity = this.activity;
        SearchView searchView = this.searchView;
        boolean locked = this.locked;
        List packageList = this.packageList;
        PackageManager packageManager = this.packageManager;
        JSONArray denyApps = this.denyApps;
        JSONArray allowedApps = this.allowedApps;
        WeakReference weakReference = MainActivity.weakRef;
        try {
            // Clearing first makes each run replace the previous list instead of adding to it.
            linearLayout.removeAllViews();
            // -1 is MATCH_PARENT, so the toolbar fills the container's width and height.
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(-1, -1);
            Toolbar toolbar = new Toolbar(mainActivity);
            toolbar.setLayoutParams(layoutParams);
            toolbar.setTitleTextColor(searchView.getSolidColor());
            toolbar.showOverflowMenu();
            toolbar.setTitle("VPN Access");
            toolbar.setTag(toolbar.getTitle());
            String systemAppsKey = (new String[]{"system_apps"})[0];
            // When locked, all four menu items are disabled, though the system_apps check mark
            // still shows the stored preference.
            MenuItem systemAppsItem = toolbar.getMenu().add(systemAppsKey).setEnabled(!locked).setOnMenuItemClickListener(mainActivity);
            AtomicBoolean atomicBoolean = MainReceiver.systemDialogFlag;
            // The preference defaults to true when unset, so system apps are listed until the user
            // turns it off.
            systemAppsItem.setCheckable(true).setChecked(((Boolean) VpnUtils.getPrefValue(Boolean.TRUE, systemAppsKey)).booleanValue());
            // The raw keys serve as the visible titles, and MainActivity handles each click.
            for (String title : new String[]{"allow_all", "deny_all", "cancel"}) {
                toolbar.getMenu().add(title).setOnMenuItemClickListener(mainActivity).setEnabled(!locked);
            }
            // on a repeated run the search view still sits in the toolbar of the run before
            if (searchView.getParent() instanceof ViewGroup) {
                ((ViewGroup) searchView.getParent()).removeView(searchView);
            }
            toolbar.addView(searchView, new Toolbar.LayoutParams(8388613));
            linearLayout.addView(toolbar);
            Iterator it = packageList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                PackageInfo packageInfo = (PackageInfo) it.next();
                String[] permissions = packageInfo.requestedPermissions;
                // Packages that request no permissions get no switch.
                if (permissions == null) {
                    continue;
                }
                AtomicBoolean atomicBoolean2 = MainReceiver.systemDialogFlag;
                // The preference is read again for each package, so it reflects its value at the
                // moment that package is processed.
                if (!((Boolean) VpnUtils.getPrefValue(Boolean.TRUE, "system_apps")).booleanValue()) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Skips system and updated system apps.
                    if (((applicationInfo != null ? applicationInfo.flags : 0) & ApplicationInfo.FLAG_SYSTEM) != 0
                            || ((applicationInfo != null ? applicationInfo.flags : 0) & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        continue;
                    }
                }
                Intrinsics.checkNotNull(permissions);
                int length = permissions.length;
                int i = 0;
                while (i < length) {
                    // A switch is added for each INTERNET entry found in the package's list. Its
                    // tag is "package:" followed by the package name, and the deny and allow lists
                    // are matched against those tags.
                    if (TextUtils.equals(permissions[i], "android.permission.INTERNET")) {
                        Switch appSwitch = new Switch(mainActivity);
                        ApplicationInfo applicationInfo2 = packageInfo.applicationInfo;
                        // This throws when applicationInfo is null, which ends the whole build
                        // through the catch below.
                        Intrinsics.checkNotNull(applicationInfo2);
                        appSwitch.setText(applicationInfo2.loadLabel(packageManager).toString());
                        appSwitch.setTag("package:" + packageInfo.packageName);
                        // getApplicationIcon throws NameNotFoundException for a package that is no
                        // longer installed, which also ends the build.
                        Drawable applicationIcon = packageManager.getApplicationIcon(packageInfo.packageName);
                        Intrinsics.checkNotNullExpressionValue(applicationIcon, "getApplicationIcon(...)");
                        // The icon is drawn into a bitmap at its own size (1x1 for one with no
                        // size, such as a plain colour), then scaled to 24dp.
                        // For example, at density 2.0 that gives 48x48 pixels.
                        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(Math.max(applicationIcon.getIntrinsicWidth(), 1), Math.max(applicationIcon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmapCreateBitmap);
                        applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        applicationIcon.draw(canvas);
                        float fApplyDimension = TypedValue.applyDimension(1, 24.0f, Resources.getSystem().getDisplayMetrics());
                        Bitmap bitmapCreateScaledBitmap = Bitmap.createScaledBitmap(bitmapCreateBitmap, MathKt.roundToInt(fApplyDimension), MathKt.roundToInt(fApplyDimension), true);
                        Resources resources = mainActivity.getResources();
                        Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
                        // The icon is placed on the left of the switch text.
                        appSwitch.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, bitmapCreateScaledBitmap), (Drawable) null, (Drawable) null, (Drawable) null);
                        // Every app starts allowed except this app itself, whose switch is
                        // unchecked and cannot be clicked.
                        appSwitch.setChecked(!TextUtils.equals(mainActivity.getPackageName(), packageInfo.packageName));
                        appSwitch.setClickable(!TextUtils.equals(mainActivity.getPackageName(), packageInfo.packageName));
                        appSwitch.setFocusable(true);
                        linearLayout.addView(appSwitch);
                    }
                    i++;
                }
            }
            // Deny entries then uncheck their switches; entries with no matching tag are skipped.
            int length2 = denyApps.length();
            for (int i3 = 0; i3 < length2; i3++) {
                // findViewWithTag compares with equals, so an entry matches only a string equal to
                // "package:" plus the name.
                Switch deniedSwitch = (Switch) linearLayout.findViewWithTag(denyApps.get(i3));
                if (deniedSwitch != null) {
                    deniedSwitch.setChecked(false);
                }
            }
            // Allow entries run last, so a tag present in both lists ends up checked; they can
            // also check this app's own switch.
            int length3 = allowedApps.length();
            for (int i4 = 0; i4 < length3; i4++) {
                Switch allowedSwitch = (Switch) linearLayout.findViewWithTag(allowedApps.get(i4));
                if (allowedSwitch != null) {
                    allowedSwitch.setChecked(true);
                }
            }
        } catch (Exception e) {
            // The stack trace is printed, and the container keeps the views added before the
            // failure.
            e.printStackTrace();
        }
    }
}
