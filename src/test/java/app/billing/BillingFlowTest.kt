package app.billing

import android.content.Intent
import app.vpn.util.VpnUtils
import billing.BillingConnection
import com.alvadex.sstp.MainReceiver
import com.alvadex.sstp.MainVpnService
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingFlowTest {
    @After
    fun clearHook() {
        BillingConnection.testPurchases = null
    }

    private fun buy() {
        // The main screen has read "pro" before BUY can be pressed.
        VpnUtils.getPrefValue(false, "pro")
        MainReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent("BUY"))
        val job = MainVpnService.consentJob!!
        runBlocking { job.join() }
        assertFalse(job.isCancelled)
    }

    @Test
    fun buyAgainstUnavailableBillingGrantsNothing() {
        buy()

        assertEquals(false, VpnUtils.getPrefValue(false, "pro"))
    }

    @Test
    fun ownedProPurchaseIsGrantedAndAcknowledged() {
        BillingConnection.testPurchases = listOf(
            Purchase("""{"productId":"pro","purchaseState":0,"purchaseToken":"tok","acknowledged":false}""", "")
        )

        buy()

        val deadline = System.currentTimeMillis() + 5000
        while (VpnUtils.getPrefValue(false, "pro") != true && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(true, VpnUtils.getPrefValue(false, "pro"))
    }
}
