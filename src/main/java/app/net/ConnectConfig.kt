package app.net

import app.vpn.util.VpnUtils

/**
 * Read once when the object is first used; the cast fails if the stored preference is not an Int.
 */
object ConnectConfig {
    /** Connect timeout from the config's "connect_timeout" value, defaulting to 90000. */
    val CONNECT_TIMEOUT = VpnUtils.getConfigValue(90_000, "connect_timeout") as Int
}
