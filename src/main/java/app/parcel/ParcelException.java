/*
 * Unchecked exception whose constructors can add the parcel position, an error-code message or a
 * cause.
 */
package app.parcel;

import android.os.Parcel;

public final class ParcelException extends RuntimeException {
    public ParcelException(String message, Parcel parcel) {
        // Appends the parcel's position and size, for example "bad tag Parcel: pos=12 size=40".
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }

    public ParcelException(int error) {
        // Only code 9 gets a message; any other code leaves the message null.
        super(error == 9 ? "Message was missing required fields.  (Lite runtime could not determine which fields were missing)." : null);
    }

    public ParcelException() {
    }

    public ParcelException(String str) {
        super(str);
    }

    public ParcelException(String str, Throwable th) {
        super(str, th);
    }

    public ParcelException(Throwable th) {
        super(th);
    }
}
