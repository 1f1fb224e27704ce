// STAND-IN for an R8-renamed library key type used only by app.main.Streams.computeIfAbsent, which nothing calls.
package entries;

public class EntryKey {
}
