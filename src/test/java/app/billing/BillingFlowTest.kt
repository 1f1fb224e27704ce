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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class BillingFlowTest {
    @After
    fun clearHook() {
        // testPurchases is static, so a list left set would feed the next test's billing flow.
        BillingConnection.testPurchases = null
    }

    /** BUY, then waits for the whole flow: the receiver's job and the client's purchase query behind it. */
    private fun buy(state: Int) {
        BillingConnection.testPurchases = listOf(
            Purchase("""{"productId":"pro","purchaseState":$state,"purchaseToken":"tok","acknowledged":false}""", "")
        )
        // The main screen has read "pro" (which seeds it) before BUY can be pressed.
        VpnUtils.getPrefValue(false, "pro")
        // Cleared so the !! below proves this BUY started a job of its own.
        MainVpnService.consentJob = null
        val pool = MainVpnService.billingClient.f() as ThreadPoolExecutor
        // Counted before BUY, because the pool may already have finished tasks in earlier tests.
        // One more means the flow's query ran.
        val done = pool.completedTaskCount + 1 // the purchase query the flow submits
        MainReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent("BUY"))
        val job = MainVpnService.consentJob!!
        runBlocking { job.join() }
        assertFalse(job.isCancelled)
        // Nothing of this run may go on into the next test, whose application is another one.
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 s. The assert below fails if the query never finished.
        while (pool.completedTaskCount < done && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(done, pool.completedTaskCount)
    }

    private fun acknowledged() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .any { it.getStringExtra("LOG")?.startsWith("Acknowledged") == true }

    @Test
    fun ownedProPurchaseIsGrantedAndAcknowledged() {
        // purchaseState 1 is read by Purchase as purchased, so pro is granted and the purchase
        // acknowledged.
        buy(1)

        assertEquals(true, VpnUtils.getPrefValue(false, "pro"))
        assertEquals(true, VpnUtils.getPrefValue(false, "consent"))
        assertTrue(acknowledged())
    }

    @Test
    fun pendingProPurchaseGrantsNothing() {
        // purchaseState 4 is read by Purchase as pending: nothing is granted and nothing
        // acknowledged.
        buy(4)

        assertEquals(false, VpnUtils.getPrefValue(false, "pro"))
        assertFalse(acknowledged())
    }
}
