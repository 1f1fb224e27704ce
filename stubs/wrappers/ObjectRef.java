// Stand-in (compile only) for IObjectWrapper of Google Play services (ll); nothing runs it.
package wrappers;

public interface ObjectRef {
}
