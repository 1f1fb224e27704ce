// STAND-IN (compile only) for jsoup's Node as R8 left it; only BillingCallbackHandler's dead text accumulator uses it.
package markup;

public class NodePart {

    /**
     * Always null here; jsoup returns the following sibling node.
     */
    public NodePart nextSibling() {
        return null;
    }
}
