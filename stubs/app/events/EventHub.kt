// Stand-in (compile only) for androidx.privacysandbox.ads' MeasurementManagerFutures implementation (its measurement
// manager), used by app.events; nothing runs it.
package app.events

import ads.privacy.MeasurementClient

class EventHub(@JvmField val measurementClient: MeasurementClient)
