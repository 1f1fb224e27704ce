// STAND-IN (compile only) for jsoup's NodeVisitor as R8 left it (depth first); only BillingCallbackHandler's
// text accumulator implements it and nothing traverses with it.
package traversal;

import markup.NodePart;

public interface NodeCallback {

    void head(int depth, NodePart node);

    void tail(int depth, NodePart node);
}
