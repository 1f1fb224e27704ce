/*
 * Binds to and unbinds from Android services through a singleton. Each ServiceConnection it binds
 * is recorded in a concurrent map, so unbind can tell tracked connections from untracked ones.
 * bind refuses packages flagged STOPPED, then uses the executor overload of bindService on Android
 * Q and newer. For a tracked connection, the entry is recorded before binding and removed if
 * binding fails or throws; unbind ignores the exceptions unbindService may raise.
 */
package connection;

import C1.Preconditions;

import C1.UntrackedServiceConnection;

import H1.PackageUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class ConnectionTracker {
   public static final Object LOCK = new Object();
   /**
    * volatile makes the double-checked locking in getInstance publish a fully built tracker to
    * other threads.
    */
   public static volatile ConnectionTracker instance;
   /**
    * Maps each tracked ServiceConnection to itself; putIfAbsent keeps at most one entry per
    * connection.
    */
   public final ConcurrentHashMap bindings;

   public static ConnectionTracker getInstance() {
      if (instance == null) {
         synchronized(LOCK) {
            if (instance == null) {
               instance = new ConnectionTracker();
            }
         }
      }

      ConnectionTracker temp = instance;
      Preconditions.checkNotNull(temp);
      return temp;
   }

   public boolean bind(Context context, String name, Intent intent, ServiceConnection conn, int flags, Executor executor) {
      ComponentName component = intent.getComponent();
      if (component != null) {
         String packageName = component.getPackageName();
         boolean inBlockList = "com.google.android.gms".equals(packageName);

         try {
            // A package that cannot be found skips this check, and binding goes ahead.
            if ((PackageUtils.from(context).getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
               Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
               return false;
            }
         } catch (PackageManager.NameNotFoundException ignored) {
         }
      }

      boolean bound;
      if (conn instanceof UntrackedServiceConnection) {
         if (executor == null) {
            executor = null;
         }

         // The executor overload of bindService exists from API 29 (Q), so older devices or a null
         // executor use the three-argument form.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null) {
            bound = context.bindService(intent, flags, executor, conn);
         } else {
            bound = context.bindService(intent, conn, flags);
         }

         return bound;
      } else {
         // The entry is never replaced. The warning fires only when the stored value is a
         // different object that the map treats as the same key.
         ServiceConnection saved = (ServiceConnection)this.bindings.putIfAbsent(conn, conn);
         if (saved != null && conn != saved) {
            Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", conn, name, intent.getAction()));
         }

         if (executor == null) {
            executor = null;
         }

         try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null) {
               bound = context.bindService(intent, flags, executor, conn);
            } else {
               bound = context.bindService(intent, conn, flags);
            }
         } catch (Throwable e) {
            // remove(conn, conn) deletes only an entry that maps to this very object, then the
            // failure is rethrown.
            this.bindings.remove(conn, conn);
            throw e;
         }

         // A refused binding drops its entry, so a later unbind goes through the untracked path.
         if (!bound) {
            this.bindings.remove(conn, conn);
            return false;
         }

         return bound;
      }
   }

   public void unbind(Context context, ServiceConnection connection) {
      if (connection instanceof UntrackedServiceConnection) {
         try {
            context.unbindService(connection);
         } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
         }
      } else {
         ConcurrentHashMap bindings = this.bindings;
         // Tracked connections are unbound through the stored object, and the finally block drops
         // the entry even when unbindService throws.
         if (bindings.containsKey(connection)) {
            try {
               ServiceConnection service = (ServiceConnection)bindings.get(connection);
               context.unbindService(service);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
            } finally {
               bindings.remove(connection);
            }

         } else {
            try {
               context.unbindService(connection);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
            }
         }
      }
   }

   public ConnectionTracker() {
      this.bindings = new ConcurrentHashMap();
   }
}
