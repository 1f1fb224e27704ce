// Stand-in (compile only) for the iterator over a Source that the library helper VpnUtils.asStream streams; nothing runs it.
package sources;

import java.util.Iterator;

public class SourceSpliterator implements Iterator<Object> {
    public SourceSpliterator(Source source, Class<?> type) {
    }

    /**
     * Always false here, so nothing is iterated; the real iterator walks the source.
     */
    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new UnsupportedOperationException();
    }
}
