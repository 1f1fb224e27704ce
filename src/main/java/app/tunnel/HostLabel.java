/*
 * Holds a single string value, set once at construction.
 */
package app.tunnel;

public final class HostLabel {
    public final String value;

    public HostLabel(String str) {
        this.value = str;
    }
}
