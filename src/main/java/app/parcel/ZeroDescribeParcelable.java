/*
 * Base SafeParcelable whose describeContents is final and always returns zero.
 */
package app.parcel;

public abstract class ZeroDescribeParcelable implements SafeParcelable{
    public final int describeContents() {
        return 0;
    }
}
