// Stand-in (compile only) for Google datatransport's DefaultScheduler, whose schedule lambda is DeferredTask kind 0; nothing runs it.
package app.transport;

import backend.TransportBackend;

import java.util.Map;
import java.util.logging.Logger;

import sync.CriticalSectionGuard;

public class TransportScheduler {
    public static final Logger LOGGER = Logger.getLogger("TransportScheduler");

    public Map<String, TransportBackend> backendRegistry;
    public CriticalSectionGuard guard;
}
