// Stand-in (compile only) for the library flag holder that FlagApplier kinds 1-12 add flags to; nothing runs them.
package flags;

public class FlagSet {
    public void addFlag(int flag) {
    }
}
