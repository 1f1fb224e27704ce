/*
 * Turns an app TopicsRequest into a platform Topics API call and back into app types. fetchTopics
 * builds the request through buildRequest, suspends until TopicsManager answers, then converts the
 * reply.
 */
package R

import ads.privacy.AdsRequestFactory
import ads.privacy.SwitchExecutor
import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager
import androidx.core.os.asOutcomeReceiver
import app.topics.TopicInfo
import app.topics.TopicsRequest
import app.topics.TopicsResult
import kotlinx.coroutines.suspendCancellableCoroutine

/** Fetches topics from the platform [TopicsManager]. */
abstract class TopicsProvider(private val mTopicsManager: TopicsManager) {
    /**
     * Ignores its argument, so every call yields the same request; subclasses can override this to
     * use the request's fields.
     */
    open fun buildRequest(request: TopicsRequest): GetTopicsRequest =
        AdsRequestFactory.withAdsSdkName(AdsRequestFactory.newTopicsRequestBuilder()).build()

    open suspend fun fetchTopics(request: TopicsRequest): TopicsResult {
        val androidRequest = buildRequest(request)
        val result = suspendCancellableCoroutine<GetTopicsResponse> { cont ->
            mTopicsManager.getTopics(androidRequest, SwitchExecutor(0), cont.asOutcomeReceiver())
        }
        // Maps each returned topic, in order, to a TopicInfo with its id, taxonomy version and
        // model version.
        return TopicsResult(result.topics.map { topic ->
            TopicInfo(topic.topicId, topic.taxonomyVersion, topic.modelVersion)
        })
    }
}
