package session

/** Ends the session with a reason for the log; [reconnect] false when retrying cannot help (e.g. wrong password). */
class SessionFailure(message: String, val reconnect: Boolean = true) : Exception(message)
