package app.appset;

import async.AsyncResult;

/**
 * Provider for AppSet ID.
 */
public interface AppSetIdProvider {
    /**
     * Returns the client wrapped in an AsyncResult rather than as a direct value.
     */
    AsyncResult getAppSetIdClient();
}
