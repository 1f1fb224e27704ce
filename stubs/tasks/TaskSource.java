// Stand-in for Play Core's TaskCompletionSource: it keeps the result or failure it is given.
package tasks;

public class TaskSource {
    public Object result;
    public Exception exception;

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Overwrites freely, unlike TaskCompletionSource, which throws.
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }
}
