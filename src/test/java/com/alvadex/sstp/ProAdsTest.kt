/*
 * Covers the screen's billing, update-check and ad-consent paths, with the screen opened through
 * ScreenHost. ConsentForm.statusGiven is static, so tearDown resets it to UNKNOWN along with
 * closing the host. Otherwise a status set by one test would still be in place for the next. The
 * checks read the pro, consent and personalized prefs and the adError log tag.
 */
package com.alvadex.sstp

import android.content.Intent
import app.vpn.util.VpnUtils
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.internal.ads.Ea
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog
import session.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProAdsTest {
    private val host = ScreenHost()

    @After
    fun tearDown() {
        ConsentForm.statusGiven = ConsentStatus.UNKNOWN
        host.close()
    }

    @Test
    fun buyProRunsTheBillingFlowToItsEndAndGrantsNothing() {
        host.open()
        // Cleared so that the job read after the click is the one this click started.
        MainVpnService.consentJob = null
        host.click("Buy pro")
        val job = MainVpnService.consentJob!!
        // Waits for the billing coroutine to finish; a cancelled job would mean it was stopped
        // before its end.
        runBlocking { job.join() }
        assertFalse(job.isCancelled)
        assertEquals(false, VpnUtils.getPrefValue(false, "pro"))
    }

    @Test
    fun updateCheckShowsNoUpdateAvailable() {
        host.open()
        host.click("Check for update")
        assertTrue(host.texts().contains("No Update Available"))
    }

    @Test
    fun aFailedPurchaseAsksConsentAgainAndReloadsTheAds() {
        VpnUtils.putPrefValue(true, "consent")
        host.open()
        // Any non-null value will do: the check below is that the broadcast clears it.
        host.activity.interstitialAd = Ea()
        // An UPDATE broadcast with consent false must make the screen store consent false, drop
        // the ad it holds and request a new one, whose failure is logged under adError.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("UPDATE").putExtra("consent", false))
        host.idle()
        assertNull(host.activity.interstitialAd)
        assertTrue(ShadowLog.getLogsForTag("adError").any { it.msg.endsWith("No fill.") })
        assertEquals(false, VpnUtils.getPrefValue(true, "consent"))
    }

    @Test
    fun personalizedConsentIsStored() {
        // Set before opening, so the consent step run while the screen opens sees PERSONALIZED.
        ConsentForm.statusGiven = ConsentStatus.PERSONALIZED
        host.open()
        assertEquals(true, VpnUtils.getPrefValue(false, "personalized"))
        assertEquals(true, VpnUtils.getPrefValue(false, "consent"))
    }
}
