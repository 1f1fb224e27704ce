package com.alvadex.sstp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.TextView
import app.main.IntentLauncher
import app.main.ManagerProvider
import app.main.SstpFileFilter
import app.vpn.util.VpnUtils
import com.google.ads.consent.ConsentForm
import com.google.android.gms.internal.ads.D6
import com.google.android.gms.internal.ads.Ea
import com.google.android.gms.internal.ads.xd
import update.UpdateManager
import java.io.File
import java.lang.ref.WeakReference

class MainActivity : Activity(), SearchView.OnQueryTextListener, View.OnFocusChangeListener,
    TextView.OnEditorActionListener, View.OnKeyListener, MenuItem.OnMenuItemClickListener {

    companion object {
        @JvmField var ma = WeakReference<MainActivity>(null)

        // The other names the code reads stand for the same reference; onCreate sets all three.
        @JvmField var weakRef = ma
        @JvmField var weakInstance = ma
    }

    lateinit var sv: WeakReference<ScrollView>
    @JvmField var appOpenAd: D6? = null
    @JvmField var interstitialAd: Ea? = null
    @JvmField var rewardedInterstitialAd: xd? = null
    @JvmField var consentForm: ConsentForm? = null

    val updateManager: UpdateManager by lazy { ManagerProvider(this).invoke() as UpdateManager }

    // MainReceiver acts for the screen only when its context is this activity; this hands it so on every host.
    private val receiver = object : BroadcastReceiver() {
        val main = MainReceiver()
        override fun onReceive(context: Context?, intent: Intent?) = main.onReceive(this@MainActivity, intent)
    }
    private lateinit var state: TextView
    private lateinit var toggle: Button
    private lateinit var message: TextView
    private lateinit var source: RadioGroup
    private lateinit var configs: RadioGroup
    private lateinit var log: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ma = WeakReference(this)
        weakRef = ma
        weakInstance = ma

        val scroll = ScrollView(this)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(32, 32, 32, 32)
        scroll.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        sv = WeakReference(scroll)

        state = TextView(this).also { it.textSize = 20f; content.addView(it) }
        toggle = Button(this).also { it.setOnClickListener { connectOrDisconnect() }; content.addView(it) }
        message = TextView(this).also { content.addView(it) }

        // Which config the next connect uses: the selected .sstp file or VPN Gate (pref "config").
        source = RadioGroup(this).also { content.addView(it) }
        for ((label, value) in listOf("Selected .sstp config" to true, "VPN Gate" to false)) {
            source.addView(RadioButton(this).also {
                it.text = label
                it.setOnClickListener { VpnUtils.putPrefValue(value, "config") }
            })
        }
        content.addView(TextView(this).also { it.text = "Saved configs"; it.setTypeface(null, Typeface.BOLD) })
        configs = RadioGroup(this).also { content.addView(it) }

        // Entries that the VPN Access, Server lists and Pro purchase / update issues fill in.
        for (label in listOf("VPN Access", "Server lists: reload VPN Gate", "Server lists: reload ipspeed",
            "Buy pro", "Check for update")) {
            content.addView(Button(this).also { it.text = label })
        }

        content.addView(TextView(this).also { it.text = "Log"; it.setTypeface(null, Typeface.BOLD) })
        log = TextView(this).also { it.typeface = Typeface.MONOSPACE; it.textSize = 12f; content.addView(it) }
        setContentView(scroll)
        updateUi(null, 3)
        showConfigs()

        val filter = IntentFilter()
        for (action in listOf("UPDATE", "REFRESH", "BUY")) filter.addAction(action)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else registerReceiver(receiver, filter)

        VpnService.prepare(this)?.let { startActivityForResult(it, 0) }
        // a recreated screen, or one reopened from recents, got its intent before: it is not imported again
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            IntentLauncher(this, intent, 0).run()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        IntentLauncher(this, intent, 1).run()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        if (ma.get() === this) ma.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The consent asked for by Connect: connect now that it is given.
        if (requestCode == 1 && resultCode == RESULT_OK) connectOrDisconnect()
    }

    // What the tile's click does: flip "start", tell the receivers, start the service with CONNECT or DISCONNECT.
    private fun connectOrDisconnect() {
        val start = !(VpnUtils.getPrefValue(false, "start") as Boolean)
        val consent = if (start) VpnService.prepare(this) else null
        if (consent != null) {
            updateUi("VPN is not prepared!", 0)
            startActivityForResult(consent, 1)
            return
        }
        VpnUtils.putPrefValue(start, "start")
        sendBroadcast(Intent("UPDATE").putExtra("start", start))
        val service = Intent(this, MainVpnService::class.java).setAction(if (start) "CONNECT" else "DISCONNECT")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service) else startService(service)
    }

    // Lists the saved configs; the selected one is "config_name", and "config_index" is its place in the
    // same listing, which the tile opens by index.
    fun showConfigs() {
        val useConfig = VpnUtils.getPrefValue(true, "config") as Boolean
        (source.getChildAt(if (useConfig) 0 else 1) as RadioButton).isChecked = true
        configs.removeAllViews()
        val files = filesDir.listFiles(SstpFileFilter(0)) ?: arrayOf<File>()
        val selected = VpnUtils.getPrefValue("default", "config_name") as String + ".sstp"
        files.forEachIndexed { index, file ->
            if (file.name == selected) VpnUtils.putPrefValue(index, "config_index")
            configs.addView(RadioButton(this).also {
                it.text = file.name.removeSuffix(".sstp")
                it.isChecked = file.name == selected
                it.setOnClickListener {
                    VpnUtils.putPrefValue(file.name.removeSuffix(".sstp"), "config_name")
                    VpnUtils.putPrefValue(index, "config_index")
                }
            })
        }
    }

    // One method for the three names the code calls; updates from other threads are posted to the main one.
    fun updateUi(message: String?, code: Int) = runOnUiThread {
        when (code) {
            -2 -> if (message != null) log.append(message + "\n")
            0 -> this.message.text = message
        }
        if (code == 3 || code == -2) {
            val start = VpnUtils.getPrefValue(false, "start") as Boolean
            val connected = MainVpnService.running?.get()?.connected == true
            state.text = if (!start) "Disconnected" else if (connected) "Connected" else "Connecting..."
            toggle.text = if (start) "Disconnect" else "Connect"
        }
    }

    fun showMessage(message: String?, code: Int) = updateUi(message, code)

    fun refresh(message: String?, code: Int) = updateUi(message, code)

    // The VPN Access list (its own issue) uses these; nothing on this screen does yet.
    override fun onQueryTextSubmit(query: String?): Boolean = false

    override fun onQueryTextChange(newText: String?): Boolean = false

    override fun onFocusChange(v: View?, hasFocus: Boolean) {}

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean = false

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean = false

    override fun onMenuItemClick(item: MenuItem): Boolean = false
}
