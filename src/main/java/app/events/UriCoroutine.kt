/*
 * Registers the URI as a measurement trigger through the hub's client.
 */
package app.events

import android.net.Uri

internal suspend fun EventHub.runUri(uri: Uri) {
    measurementClient.registerTrigger(uri)
}
