/*
 * Consumer that adds one fixed flag value to a FlagSet, chosen by the kind given at construction.
 * Kinds 1 to 12 map to set values, any other kind except 0 adds 2, and kind 0 adds nothing.
 */
package app.main;

import com.alvadex.sstp.MainActivity;

import flags.FlagSet;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public final class FlagApplier implements Consumer {
    public final int kind;

    public FlagApplier(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                // Kind 0 only casts its argument to Integer and reads MainActivity.weakRef; an
                // argument that is not an Integer throws ClassCastException.
                Integer num = (Integer) obj;
                WeakReference weakReference = MainActivity.weakRef;
                break;
            case 1:
                ((FlagSet) obj).addFlag(64);
                break;
            case 2:
                ((FlagSet) obj).addFlag(128);
                break;
            case 3:
                ((FlagSet) obj).addFlag(256);
                break;
            case 4:
                ((FlagSet) obj).addFlag(512);
                break;
            // Several kinds share a value: 5, 7 and 8 add 4, 3 and 10 add 256, and 6, 9 and 11 add
            // 0.
            case 5:
                ((FlagSet) obj).addFlag(4);
                break;
            case 6:
                ((FlagSet) obj).addFlag(0);
                break;
            case 7:
                ((FlagSet) obj).addFlag(4);
                break;
            case 8:
                ((FlagSet) obj).addFlag(4);
                break;
            case 9:
                ((FlagSet) obj).addFlag(0);
                break;
            case 10:
                ((FlagSet) obj).addFlag(256);
                break;
            case 11:
                ((FlagSet) obj).addFlag(0);
                break;
            case 12:
                ((FlagSet) obj).addFlag(8);
                break;
            // A negative kind also lands here, so for example kind -1 adds 2.
            default:
                ((FlagSet) obj).addFlag(2);
                break;
        }
    }
}
