// Stand-in (compile only) for androidx.privacysandbox.ads' GetTopicsResponse, used by R.TopicsProvider and app.privacy; nothing runs them.
package app.topics;

import java.util.List;

public class TopicsResult {
    public final List<TopicInfo> topics;

    public TopicsResult(List<TopicInfo> topics) {
        this.topics = topics;
    }
}
