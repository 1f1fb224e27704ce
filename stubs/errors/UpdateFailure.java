// Stand-in for Play Core's InstallException (an error code).
package errors;

public class UpdateFailure extends Exception {
    public final int errorCode;

    public UpdateFailure(int errorCode) {
        super("Install Error(" + errorCode + ")");
        this.errorCode = errorCode;
    }
}
