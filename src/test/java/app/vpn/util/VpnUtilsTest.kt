/*
 * Checks the JSON config that VpnUtils keeps at getConfigPath. A missing file is created holding
 * defaultConfig. Values written with setConfigValue read back through getConfigValue while the
 * other keys keep their values. Values stored encrypted and Base64-encoded come back as plain text
 * through VpnConfig.
 */
package app.vpn.util

import android.util.Base64
import app.vpn.config.VpnConfig
import com.alvadex.sstp.MainVpnService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpnUtilsTest {
    /**
     * Built fresh on each call, so exists and delete look at whatever path getConfigPath gives
     * now.
     */
    private fun configFile() = File(VpnUtils.getConfigPath())

    // A billing listener left running by an earlier test may already have read the config into this application.
    private fun newConfigFile() = assertTrue(!configFile().exists() || configFile().delete())

    @Test
    fun freshConfigFileHoldsTheDefaults() {
        // Without this delete, the defaults check below could read values another test left in the
        // file.
        newConfigFile()

        // The 0 passed in is only the fallback, so reading 443 shows the key came from the
        // defaults written into the new file.
        assertEquals(443, VpnUtils.getConfigValue(0, "remote_port"))
        // Both sides go through JSONObject.toString, so the file must hold the same keys and
        // values as the defaults, not merely include them.
        assertEquals(VpnUtils.defaultConfig().toString(), JSONObject(configFile().readText()).toString())
    }

    @Test
    fun valueSetOnANewConfigFileReadsBack() {
        newConfigFile()

        VpnUtils.setConfigValue(4433, "remote_port")

        assertEquals(4433, VpnUtils.getConfigValue(443, "remote_port"))
    }

    @Test
    fun valueSetOnAnExistingConfigFileReadsBack() {
        // This read makes sure a config file exists, so the write below updates a file rather than
        // creating one.
        VpnUtils.getConfigValue(false, "pap")

        VpnUtils.setConfigValue(true, "pap")

        assertEquals(true, VpnUtils.getConfigValue(false, "pap"))
        // Writing pap must leave the other keys alone: remote_port still reads as the default 443.
        assertEquals(443, VpnUtils.getConfigValue(0, "remote_port"))
    }

    @Test
    fun encryptedRemoteValuesReadBackPlainThroughVpnConfig() {
        // The local helper runs cryptData with 'e' and Base64-encodes with NO_WRAP, giving a
        // one-line string, the form VpnConfig is expected to turn back into plain text.
        fun encrypted(text: String) = Base64.encodeToString(VpnUtils.cryptData(text.toByteArray(), 'e'), Base64.NO_WRAP)
        VpnUtils.setConfigValue(false, "show_remote")
        VpnUtils.setConfigValue(encrypted("127.0.0.1"), "remote_addr")
        VpnUtils.setConfigValue(encrypted("alice"), "remote_username")
        VpnUtils.setConfigValue(encrypted("secret"), "remote_password")

        // VpnConfig reads the config when it is built from a MainVpnService object; the service is
        // only constructed, never started.
        val config = VpnConfig(MainVpnService())

        assertEquals("127.0.0.1", config.remoteAddress)
        assertEquals("alice", config.remoteUsername)
        assertEquals("secret", config.remotePassword)
    }
}
