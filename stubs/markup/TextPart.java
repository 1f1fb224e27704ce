// STAND-IN (compile only) for jsoup's TextNode as R8 left it; only BillingCallbackHandler's dead text accumulator uses it.
package markup;

public class TextPart extends NodePart {

    public static boolean endsWithWhitespace(StringBuilder sb) {
        return sb.length() != 0 && sb.charAt(sb.length() - 1) == ' ';
    }
}
