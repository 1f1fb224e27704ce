// STAND-IN (compile only) for jsoup's Element as R8 left it (tag flags, nameIs, the static appendText);
// only BillingCallbackHandler's dead text accumulator uses it.
package markup;

public class ElementPart extends NodePart {

    public final Tag tag = new Tag();

    /**
     * Always false here, while jsoup's nameIs compares with the element's tag name.
     */
    public boolean nameIs(String name) {
        return false;
    }

    public static void appendText(StringBuilder sb, TextPart text) {
    }

    /** jsoup's Tag; flag 4 marks a block tag. */
    public static final class Tag {
        public int flags;
    }
}
