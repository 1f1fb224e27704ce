/*
 * Tests the VPN Access list on the main screen. It holds one switch per installed app that asks
 * for INTERNET, tagged "package:" plus the package name. The app's own switch is off and can't be
 * clicked. Switch changes are saved into the config's deny and allow arrays by clicking VPN Access
 * again, and the cancel item throws them away. The next connect passes them to the VPN builder as
 * disallowed and allowed apps. setUp installs four apps with icons through the package manager
 * shadow and writes a loopback profile, so the screen can also connect.
 */
package com.alvadex.sstp

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.Switch
import android.widget.Toolbar
import app.vpn.util.VpnUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import session.ShadowVpnBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnAccessTest {
    private val host = ScreenHost()
    /**
     * The tag of the app's own switch.
     */
    private val self = "package:com.alvadex.sstp"

    @Before
    fun setUp() {
        // The app under test is already installed, but it needs an icon to be listed.
        icon("com.alvadex.sstp")
        install("com.example.browser", "Browser", 0, "android.permission.INTERNET")
        install("com.example.mail", "Mail", 0, "android.permission.INTERNET")
        // Notes asks only for CAMERA, so it must not be listed.
        install("com.example.notes", "Notes", 0, "android.permission.CAMERA")
        // FLAG_SYSTEM is what makes this app drop out once system_apps is switched off.
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, "android.permission.INTERNET")
        File(RuntimeEnvironment.getApplication().filesDir, "loopback.sstp").writeText(host.config().toString())
        VpnUtils.putPrefValue("loopback", "config_name")
        host.open()
    }

    @After
    fun tearDown() = host.close()

    @Test
    fun listsTheInternetAppsWithTheAppItselfOffAndLocked() {
        // icons with no size of their own (a plain colour) get their switch like the others
        listOf("com.example.browser", "com.example.mail").forEach {
            // Replaces the 48x48 bitmap icons of two apps; a ColorDrawable reports no intrinsic
            // size.
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setApplicationIcon(it, ColorDrawable(Color.BLUE))
        }
        openList()
        // Sorted, so the order the screen uses doesn't matter; notes is absent.
        assertEquals(listOf("com.alvadex.sstp", "com.example.browser", "com.example.mail", "com.example.system").map { "package:$it" },
            switches().map { it.tag as String }.sorted())
        val own = switches().single { it.tag == self }
        // The app's own switch is off and locked.
        assertFalse(own.isChecked || own.isClickable)
        assertTrue(switches().filter { it.tag != self }.all { it.isChecked })

        // Toggling system_apps drops the system app from the list and stores false.
        menu("system_apps")
        assertTrue(host.await { switches().size == 3 })
        assertFalse(switches().any { it.tag == "package:com.example.system" })
        assertEquals(false, VpnUtils.getPrefValue(true, "system_apps"))
    }

    @Test
    fun anAppSwitchedOffIsSavedInDenyAndCancelSavesNothing() {
        // Kept to show that cancel changes neither array.
        val saved = set("deny") to set("allow")
        openList()
        switch("com.example.browser").performClick()
        menu("cancel")
        // Leaving the list removes every switch from the view tree.
        assertEquals(0, switches().size)
        assertEquals(saved, set("deny") to set("allow"))

        openList()
        assertTrue(switch("com.example.browser").isChecked)
        switch("com.example.browser").performClick()
        // Clicking VPN Access while the list is open saves it and closes it.
        host.click("VPN Access")
        assertEquals(0, switches().size)
        // deny holds the app itself plus the switched-off browser; allow holds the rest, the
        // system app included.
        assertEquals(setOf(self, "package:com.example.browser"), set("deny"))
        assertEquals(setOf("package:com.example.mail", "package:com.example.system"), set("allow"))
    }

    @Test
    fun denyAllAndAllowAllSetEverySwitchButTheAppItself() {
        openList()
        menu("deny_all")
        assertTrue(switches().none { it.isChecked })
        menu("allow_all")
        // allow_all turns on every switch except the app's own.
        assertEquals(listOf(self), switches().filter { !it.isChecked }.map { it.tag })
        menu("deny_all")
        host.click("VPN Access")
        // 4 entries: the app itself and the three others, all in deny.
        assertEquals(4, set("deny").size)
        assertEquals(0, set("allow").size)
    }

    @Test
    fun theNextConnectGetsTheRulesAndTheMenuIsLockedWhileItRuns() {
        openList()
        switch("com.example.mail").performClick()
        host.click("VPN Access")
        host.click("Connect")
        assertTrue(host.await { host.log().contains("Connected to 127.0.0.1.") })
        // The saved deny set reaches the builder as disallowed apps, and the allowed list stays
        // empty.
        assertEquals(listOf("com.alvadex.sstp", "com.example.mail"), ShadowVpnBuilder.disallowed.sorted())
        assertEquals(emptyList<String>(), ShadowVpnBuilder.allowed)

        openList()
        // While a session runs, every toolbar menu item is disabled.
        assertTrue(toolbar().menu.let { menu -> (0 until menu.size()).none { menu.getItem(it).isEnabled } })
    }

    @Test
    fun searchNarrowsTheList() {
        openList()
        // "MA" matches "Mail" regardless of case; switches that don't match stay in the tree but
        // are hidden.
        views().filterIsInstance<SearchView>().single().setQuery("MA", false)
        assertEquals(listOf("Mail"), switches().filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
    }

    private fun install(name: String, label: String, flags: Int, permission: String) {
        val info = PackageInfo()
        info.packageName = name
        info.requestedPermissions = arrayOf(permission)
        // nonLocalizedLabel is the text the switch shows, which the search test matches.
        info.applicationInfo = ApplicationInfo().also {
            it.packageName = name
            it.nonLocalizedLabel = label
            it.flags = flags
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        icon(name)
    }

    // Robolectric answers getApplicationIcon only for icons set through its shadow (a device has one for every app).
    private fun icon(name: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .setApplicationIcon(name, BitmapDrawable(null as Resources?, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)))

    private fun openList() {
        host.click("VPN Access")
        assertTrue(host.await { switches().isNotEmpty() })
    }

    private fun views(view: View = host.activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun switches() = views().filterIsInstance<Switch>()

    private fun switch(name: String) = switches().single { it.tag == "package:$name" }

    private fun toolbar() = views().filterIsInstance<Toolbar>().single()

    private fun menu(title: String) {
        // Finds the toolbar item by title and hands it to the activity's click handler, as a tap
        // would.
        val item: MenuItem = toolbar().menu.let { menu -> (0 until menu.size()).map { menu.getItem(it) }.single { it.title == title } }
        host.activity.onMenuItemClick(item)
        host.idle()
    }

    /**
     * Reads a config JSON array as a set of strings, so order and repeats don't count.
     */
    private fun set(key: String) = VpnUtils.readConfigArray(key).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
}
