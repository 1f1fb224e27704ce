/*
 * Small static helpers. They wrap an IOException as unchecked, fill a map entry on demand, turn an
 * iterator into a sequential stream through a spliterator of unknown size, and take MainVpnService
 * out of the foreground.
 */
package app.main;

import android.app.Service;

import com.alvadex.sstp.MainVpnService;

import java.util.Iterator;
import entries.EntryKey;

import factories.ValueFactories;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public abstract class Streams {
    public static UncheckedIOException unchecked(IOException iOException) {
        return new UncheckedIOException(iOException);
    }

    public static Object computeIfAbsent(Map map, EntryKey key) {
        // CREATOR builds a value only when the key has no mapping; an existing value is returned
        // as it is.
        return map.computeIfAbsent(key, ValueFactories.CREATOR);
    }

    public static Spliterator spliterator(Iterator iterator) {
        return Spliterators.spliteratorUnknownSize(iterator, 273);
    }

    public static Stream stream(Spliterator spliterator) {
        // Passing false makes the stream sequential.
        return StreamSupport.stream(spliterator, false);
    }

    public static void noop() {
    }

    public static void stopForeground(MainVpnService mainVpnService) {
        // The notification is removed along with leaving the foreground state.
        mainVpnService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
