// Stand-in (compile only) for androidx.privacysandbox.ads' TopicsManagerFutures implementation (its topics manager),
// used by app.privacy.runTopics; nothing runs it.
package app.privacy

class TopicsOwner(@JvmField val topicsProvider: R.TopicsProvider)
