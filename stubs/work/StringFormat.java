// Stand-in (compile only) for string helpers R8 outlined in androidx.work (concat, describe), used by AppHelpers; nothing runs them.
package work;

public final class StringFormat {
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String describe(int value) {
        return String.valueOf(value);
    }
}
