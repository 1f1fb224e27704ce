// Stand-in for Play Core's task implementation (a Task whose outcome is set once); it keeps the failure it is given.
package tasks;

public class SettableFuture {
    public Exception exception;

    /**
     * Overwrites freely; Play Core allows one outcome only.
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }
}
