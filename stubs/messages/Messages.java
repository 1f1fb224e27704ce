// Stands for the string concatenation R8 outlined in androidx.work's converters (prefix + code + suffix).
package messages;

public final class Messages {
    public static String format(String prefix, String suffix, int code) {
        return prefix + code + suffix;
    }
}
