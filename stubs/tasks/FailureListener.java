// Stand-in for the Play Core / Play services OnFailureListener.
package tasks;

public interface FailureListener {
    void onFailure(Exception exception);
}
