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

/**
 * Clears the container and rebuilds it as a toolbar followed by one switch per app that requests
 * INTERNET. The saved deny and allow lists are then applied on top.
 */
public final class VpnAppListBuilder implements Runnable {
    public final JSONArray allowedApps;
    public final LinearLayout container;
    public final JSONArray denyApps;
    public final MainActivity activity;
    public final boolean locked;
    public final PackageManager packageManager;
    public final List packageList;
    public final SearchView searchView;

    public VpnAppListBuilder(LinearLayout linearLayout, MainActivity mainActivity, SearchView searchView, boolean z, List list, PackageManager packageManager, JSONArray jSONArray, JSONArray jSONArray2) {
        this.container = linearLayout;
        this.activity = mainActivity;
        this.searchView = searchView;
        this.locked = z;
        this.packageList = list;
        this.packageManager = packageManager;
        this.denyApps = jSONArray;
        this.allowedApps = jSONArray2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LinearLayout linearLayout = this.container;
        MainActivity mainActivity = this.activity;
        SearchView searchView = this.searchView;
        boolean z = this.locked;
        List list = this.packageList;
        PackageManager packageManager = this.packageManager;
        JSONArray jSONArray = this.denyApps;
        JSONArray jSONArray2 = this.allowedApps;
        WeakReference weakReference = MainActivity.weakRef;
        try {
            // Removing all views first makes repeated runs replace the list instead of adding to
            // it.
            linearLayout.removeAllViews();
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(-1, -1);
            Toolbar toolbar = new Toolbar(mainActivity);
            toolbar.setLayoutParams(layoutParams);
            toolbar.setTitleTextColor(searchView.getSolidColor());
            toolbar.showOverflowMenu();
            toolbar.setTitle("VPN Access");
            toolbar.setTag(toolbar.getTitle());
            String str = (new String[]{"system_apps"})[0];
            // While locked, every menu item is disabled. The activity handles item clicks and
            // tells them apart by title.
            MenuItem menuItemOnMenuItemClickListener = toolbar.getMenu().add(str).setEnabled(!z).setOnMenuItemClickListener(mainActivity);
            AtomicBoolean atomicBoolean = MainReceiver.systemDialogFlag;
            // The check state comes from the "system_apps" preference, defaulting to true.
            menuItemOnMenuItemClickListener.setCheckable(true).setChecked(((Boolean) VpnUtils.getPrefValue(Boolean.TRUE, str)).booleanValue());
            for (String str2 : new String[]{"allow_all", "deny_all", "cancel"}) {
                toolbar.getMenu().add(str2).setOnMenuItemClickListener(mainActivity).setEnabled(!z);
            }
            // on a repeated run the search view still sits in the toolbar of the run before
            if (searchView.getParent() instanceof ViewGroup) {
                ((ViewGroup) searchView.getParent()).removeView(searchView);
            }
            toolbar.addView(searchView, new Toolbar.LayoutParams(8388613));
            linearLayout.addView(toolbar);
            Iterator it = list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                PackageInfo packageInfo = (PackageInfo) it.next();
                String[] permissions = packageInfo.requestedPermissions;
                // Apps that declare no permissions are skipped.
                if (permissions == null) {
                    continue;
                }
                AtomicBoolean atomicBoolean2 = MainReceiver.systemDialogFlag;
                // With the preference off, system apps and updated system apps are hidden; a
                // missing ApplicationInfo counts as flags 0 and the app is kept.
                if (!((Boolean) VpnUtils.getPrefValue(Boolean.TRUE, "system_apps")).booleanValue()) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Skips system and updated system apps.
                    if (((applicationInfo != null ? applicationInfo.flags : 0) & 1) != 0
                            || ((applicationInfo != null ? applicationInfo.flags : 0) & 128) != 0) {
                        continue;
                    }
                }
                Intrinsics.checkNotNull(permissions);
                int length = permissions.length;
                int i = 0;
                while (i < length) {
                    int i2 = length;
                    // A switch is added for each matching entry, so a duplicated INTERNET
                    // permission would add two switches for the same app.
                    if (TextUtils.equals(permissions[i], "android.permission.INTERNET")) {
                        Switch appSwitch = new Switch(mainActivity);
                        ApplicationInfo applicationInfo2 = packageInfo.applicationInfo;
                        Intrinsics.checkNotNull(applicationInfo2);
                        appSwitch.setText(applicationInfo2.loadLabel(packageManager).toString());
                        // The tag is "package:" plus the package name, which is what the deny and
                        // allow arrays must hold to be found below.
                        appSwitch.setTag("package:" + packageInfo.packageName);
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
                        appSwitch.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, bitmapCreateScaledBitmap), (Drawable) null, (Drawable) null, (Drawable) null);
                        // This app is shown off and cannot be toggled; every other app starts on
                        // until the saved lists are applied.
                        appSwitch.setChecked(!TextUtils.equals(mainActivity.getPackageName(), packageInfo.packageName));
                        appSwitch.setClickable(!TextUtils.equals(mainActivity.getPackageName(), packageInfo.packageName));
                        appSwitch.setFocusable(true);
                        linearLayout.addView(appSwitch);
                    }
                    i++;
                    length = i2;
                }
            }
            // Denies are applied before allows, so a tag present in both lists ends up on.
            int length2 = jSONArray.length();
            for (int i3 = 0; i3 < length2; i3++) {
                Switch deniedSwitch = (Switch) linearLayout.findViewWithTag(jSONArray.get(i3));
                if (deniedSwitch != null) {
                    deniedSwitch.setChecked(false);
                }
            }
            int length3 = jSONArray2.length();
            for (int i4 = 0; i4 < length3; i4++) {
                Switch allowedSwitch = (Switch) linearLayout.findViewWithTag(jSONArray2.get(i4));
                if (allowedSwitch != null) {
                    allowedSwitch.setChecked(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
