// Stands for kotlin.jvm.internal.Ref.ObjectRef under its renamed name; only a spilled field of
// app.net.VpnSetupContinuation (dead once Hd is Kotlin) has this type.
package holders;

public final class ValueHolder<T> {
    public T element;
}
