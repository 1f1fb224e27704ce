// Stand-in (compile only) for androidx.privacysandbox.ads' GetTopicsRequest, used by R.TopicsProvider and app.privacy; nothing runs them.
package app.topics;

public class TopicsRequest {
}
