// Stand-in (compile only) for androidx.work's WorkRequest, used by AppHelpers.enqueue; nothing runs it.
package work;

public class WorkRequest {
}
