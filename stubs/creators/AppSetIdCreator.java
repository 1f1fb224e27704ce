// Stand-in (compile only) for Play services' AppSetIdInfo creator, named as R8 left it; nothing runs it.
package creators;

import android.os.Parcel;
import android.os.Parcelable;

import app.appset.AppSetIdInfo;

public class AppSetIdCreator implements Parcelable.Creator<AppSetIdInfo> {
    public AppSetIdCreator(int kind) {
    }

    /**
     * This always throws here. A real Parcelable creator reads the object back from the parcel.
     */
    public AppSetIdInfo createFromParcel(Parcel parcel) {
        throw new UnsupportedOperationException();
    }

    public AppSetIdInfo[] newArray(int size) {
        return new AppSetIdInfo[size];
    }
}
