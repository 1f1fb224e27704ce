/*
 * Runs a Quick Settings tile that starts or stops MainVpnService and keeps the tile's label, icon
 * and state in step with the saved "start" preference. A tap in onClick reads the current tile
 * state and, before a connect, checks the chosen profile or the downloaded server list. It then
 * stores the new "start" value, broadcasts it as UPDATE, and either sends CONNECT or DISCONNECT to
 * the service or opens MainActivity with an error toast. onStartListening redraws the tile from
 * that preference whenever it becomes visible, and the receiver registered in onCreate is released
 * in onDestroy.
 */
package com.alvadex.sstp;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import ads.privacy.AdsRequestFactory;

import app.main.SstpFileFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONObject;

import kotlin.io.TextStreamsKt;

import java.nio.charset.StandardCharsets;

import kotlin.text.StringsKt;


import app.vpn.util.VpnUtils;

public final class MainTileService extends TileService {

  public static final int INITIAL_STATE = Tile.STATE_UNAVAILABLE;

  public final MainReceiver receiver = new MainReceiver();

  @Override
  public IBinder onBind(Intent intent) {
    // Asks the system to put this tile into the listening state, so onStartListening can redraw it
    // from the stored preference.
    requestListeningState(this, new ComponentName(this, MainTileService.class));
    return super.onBind(intent);
  }

  @Override
  public void onClick() {
    super.onClick();
    Exception e = null;
    try {
      Tile tile = getQsTile();
      // Chooses what is checked before a connect: true means a saved profile or the defaults,
      // false means the downloaded server list file.
      boolean hasConfig = (Boolean) VpnUtils.getPrefValue(Boolean.TRUE, "config");
      Boolean isStart = (Boolean) VpnUtils.getPrefValue(Boolean.FALSE, "start");

      Intent service = new Intent(this, MainVpnService.class);
      String error = "VPN is not prepared!";
      // prepare returns null only when this app already holds VPN consent; a non-null result
      // leaves prepared false with the default error message.
      boolean prepared = VpnService.prepare(this) == null;

      // Starts as DISCONNECT and becomes CONNECT only when a connect attempt passes every check
      // below.
      service.setAction("DISCONNECT");

      // Any state other than inactive, including unavailable, is handled as a request to
      // disconnect.
      boolean off = tile.getState() == Tile.STATE_INACTIVE;
      if (!off) {

        // disconnecting needs no consent: another VPN app may have taken it while this one runs
        prepared = true;
        tile.setLabel("Connect");
        tile.setState(Tile.STATE_INACTIVE);
        tile.setIcon(Icon.createWithResource(this, 2131492864));

      } else {

        if (hasConfig) {

          int index = (Integer) VpnUtils.getPrefValue(0, "config_index");
          // Profiles are the app files accepted by SstpFileFilter(3), and config_index picks one
          // by its position in the array listFiles returns.
          File[] files = getFilesDir().listFiles(new SstpFileFilter(3));
          final String config;
          // no saved profile at that index: the defaults, whose remote_ values are empty
          if (files != null && index < files.length) {
            try (InputStream in = getContentResolver().openInputStream(Uri.fromFile(files[index]))) {
              if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8192)) {
                  config = TextStreamsKt.readText(reader);
                }
              } else config = "";
            }
          } else config = VpnUtils.defaultConfig().toString();

          // A parse failure throws into the outer catch, which only prints the stack trace, so the
          // tile is neither changed nor updated.
          JSONObject json = new JSONObject(config);
          Iterator<String> keys = json.keys();

          while (keys.hasNext()) {

            String key = keys.next();
            // The prefix match ignores case, so every key such as REMOTE_x is checked too; any one
            // whose value is the empty string blocks the connect.
            if (StringsKt.startsWith(key, "remote_", true)) {

              if (json.get(key).equals("")) {

                error = "Some values in config is empty!";
                prepared = false;
              }
            }
          }

        } else {

          // The server list is looked for as a file named csv in the private data directory; only
          // its existence is checked.
          File config = new File(VpnUtils.getApplication().getDir("data", MODE_PRIVATE), "csv");
          if (!config.exists()) {

            error = "VPN Gate config is not downloaded!";

            prepared = false;
          }
        }

        if (prepared) {

          tile.setLabel("Disconnect");
          tile.setState(Tile.STATE_ACTIVE);
          tile.setIcon(Icon.createWithResource(this, android.R.drawable.checkbox_off_background));

          service.setAction("CONNECT");
        }
      }

      // off == prepared is true only for a tap on an inactive tile that passed every check. A
      // disconnect (off false, prepared true) and a failed connect (off true, prepared false) both
      // store false, and the same value goes out in the UPDATE broadcast.
      VpnUtils.putPrefValue(off == prepared, "start");

      sendBroadcast(new Intent("UPDATE").putExtra("start", off == prepared));
      if (!prepared) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On Android 14 and later the activity goes out as an immutable PendingIntent handed to
        // AdsRequestFactory; older versions call startActivityAndCollapse with the plain intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

          PendingIntent pi = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
          AdsRequestFactory.startActivityFromTile(this, pi);

        } else startActivityAndCollapse(intent);

        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
      else startService(service);

      // Pushes the label, state and icon set above; after a failed connect none were changed, so
      // the tile stays inactive.
      tile.updateTile();
    } catch (Exception caught) {
      e = caught;
    }
    if (e != null) e.printStackTrace();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Exception e = null;
    try {
      // Each action gets its own IntentFilter and its own registerReceiver call on the same
      // receiver, nine registrations in all.
      String[] actions = {"UPDATE", "DISCONNECT", "CONNECT", "RECONNECT", "REFRESH", "BUY",
        "android.net.conn.CONNECTIVITY_CHANGE", "android.intent.action.ACTION_SHUTDOWN",
        "android.intent.action.REBOOT"};
      for (String action : actions) {

        IntentFilter filter = new IntentFilter();
        filter.addAction(action);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

          registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else registerReceiver(receiver, filter);
      }
    } catch (Exception caught) {
      e = caught;
    }
    if (e != null) e.printStackTrace();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Exception e = null;
    try {
      // A single unregisterReceiver call removes every filter registered for this receiver in
      // onCreate.
      unregisterReceiver(receiver);
    } catch (Exception caught) {
      e = caught;
    }
    if (e != null) e.printStackTrace();
  }

  @Override
  public void onStartListening() {
    super.onStartListening();
    Exception e = null;
    try {
      Tile tile = getQsTile();

      // Tile subtitles exist from Android 10, and the subtitle is the label of this service's
      // entry in the manifest.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

        PackageItemInfo info = getPackageManager().getServiceInfo(
          new ComponentName(this, MainTileService.class), PackageManager.GET_META_DATA);
        tile.setSubtitle(info.loadLabel(getPackageManager()));
      }

      String label;

      // FALSE is passed as the fallback, so the tile shows Connect until a successful connect has
      // stored true.
      if (!(Boolean) VpnUtils.getPrefValue(Boolean.FALSE, "start")) {

        tile.setState(Tile.STATE_INACTIVE);
        tile.setIcon(Icon.createWithResource(this, 2131492864));
        label = "Connect";

      } else {

        tile.setState(Tile.STATE_ACTIVE);
        tile.setIcon(Icon.createWithResource(this, android.R.drawable.checkbox_off_background));
        label = "Disconnect";
      }

      tile.setLabel(label);
      tile.updateTile();

    } catch (Exception caught) {
      e = caught;
    }

    if (e != null) e.printStackTrace();
  }

  @Override
  public void onTileAdded() {
    super.onTileAdded();
    Tile tile = getQsTile();
    tile.setState(Tile.STATE_INACTIVE);
    tile.setLabel("Connect");
    tile.updateTile();
  }
}
