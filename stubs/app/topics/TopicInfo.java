// Stand-in (compile only) for androidx.privacysandbox.ads' Topic (here in the order id, taxonomy, model), used by R.TopicsProvider; nothing runs it.
package app.topics;

public class TopicInfo {
    public final int topicId;
    public final long taxonomyVersion;
    public final long modelVersion;

    public TopicInfo(int topicId, long taxonomyVersion, long modelVersion) {
        this.topicId = topicId;
        this.taxonomyVersion = taxonomyVersion;
        this.modelVersion = modelVersion;
    }
}
