// Stand-in (compile only) for Play services' SafeParcelWriter (beginObjectHeader, writeString, zzc field header,
// finishObjectHeader), used by AppSetIdInfo.writeToParcel; nothing runs it.
package util;

import android.os.Parcel;

public final class Assertions {
    public static int beginHeader(Parcel parcel, int header) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes nothing to the parcel, unlike SafeParcelWriter.
     */
    public static void writeString(Parcel parcel, int field, String value) {
    }

    public static void writeFieldHeader(Parcel parcel, int field, int size) {
    }

    public static void finishHeader(Parcel parcel, int position) {
    }
}
