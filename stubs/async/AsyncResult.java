// Stand-in (compile only) for Play services' Task, returned by AppSetIdProvider; nothing runs it.
package async;

public class AsyncResult {
}
