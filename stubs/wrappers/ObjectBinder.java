// Stand-in (compile only) for ObjectWrapper of Google Play services (ll); nothing runs it.
package wrappers;

public class ObjectBinder implements ObjectRef {
    /**
     * Ignores value, unlike ObjectWrapper.
     */
    public ObjectBinder(Object value) {
    }
}
