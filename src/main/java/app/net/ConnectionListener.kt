package app.net

/** Receives the session's log lines. */
interface ConnectionListener {
    /**
     * A session log line; lines meant only for debug_log go to debug.
     */
    fun log(message: String)

    /** A line shown only when debug_log is on. */
    fun debug(message: String)
}
