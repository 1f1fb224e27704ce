/*
 * Registers the URI, with any input event, as a measurement source.
 */
package app.events

import android.net.Uri
import android.view.InputEvent

internal suspend fun EventHub.runClickEvent(uri: Uri, inputEvent: InputEvent?) {
    measurementClient.registerSource(uri, inputEvent)
}
