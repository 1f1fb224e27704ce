/*
 * Fetches topics for the request through the owner's topicsProvider.
 */
package app.privacy

import app.topics.TopicsRequest
import app.topics.TopicsResult

suspend fun TopicsOwner.runTopics(req: TopicsRequest): TopicsResult = topicsProvider.fetchTopics(req)
