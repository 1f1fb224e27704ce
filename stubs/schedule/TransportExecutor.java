// Stand-in (compile only) for datatransport's scheduler executor, a parameter of DeferredTask's kind 0 constructor; nothing runs it.
package schedule;

public class TransportExecutor {
}
