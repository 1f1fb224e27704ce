package app.events

/** Fetches the measurement API status. */
internal suspend fun EventHub.runRefresh() = measurementClient.getMeasurementApiStatus()
