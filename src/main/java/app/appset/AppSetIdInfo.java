/*
 * Holds an app set id string and an int scope, and writes both into a Parcel as numbered fields
 * inside one header that is closed at the end; reading back goes through the creator built with
 * argument 8.
 */
package app.appset;

import util.Assertions;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ZeroDescribeParcelable;

import creators.AppSetIdCreator;

/**
 * Parcelable holding an app set id and its scope.
 */
public final class AppSetIdInfo extends ZeroDescribeParcelable {
    public static final Parcelable.Creator<AppSetIdInfo> CREATOR = new AppSetIdCreator(8);
    public final String appSetId;
    public final int scope;

    public AppSetIdInfo(String appSetId, int scope) {
        this.appSetId = appSetId;
        this.scope = scope;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = Assertions.beginHeader(parcel, 20293);
        Assertions.writeString(parcel, 1, this.appSetId);
        // The header for field 2 has to come right before the int it describes.
        Assertions.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.scope);
        Assertions.finishHeader(parcel, headerPosition);
    }
}
