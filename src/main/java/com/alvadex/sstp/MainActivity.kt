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
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import app.main.AppOpenCallback
import app.main.ConsentCallback
import app.main.IntentLauncher
import app.main.InterstitialCallback
import app.main.ManagerProvider
import app.main.RewardUpdateCallback
import app.main.RewardedInterstitialCallback
import app.main.SstpFileFilter
import app.main.UpdateResultHandler
import app.transport.DeferredTask
import app.vpn.util.VpnUtils
import com.google.ads.consent.ConsentForm
import com.google.android.gms.internal.ads.D6
import com.google.android.gms.internal.ads.Ea
import com.google.android.gms.internal.ads.xd
import org.json.JSONArray
import org.json.JSONObject
import update.UpdateManager
import java.io.File
import java.io.ObjectInputStream
import java.lang.ref.WeakReference

class MainActivity : Activity(), SearchView.OnQueryTextListener, View.OnFocusChangeListener,
    TextView.OnEditorActionListener, View.OnKeyListener, MenuItem.OnMenuItemClickListener {

    companion object {
        /**
         * Weak, so this static field never keeps a destroyed activity alive.
         */
        @JvmField var ma = WeakReference<MainActivity>(null)

        // The other names the code reads stand for the same reference; onCreate sets all three.
        @JvmField var weakRef = ma
        @JvmField var weakInstance = ma
    }

    lateinit var scrollView: WeakReference<ScrollView>
    @JvmField var appOpenAd: D6? = null
    @JvmField var interstitialAd: Ea? = null
    @JvmField var rewardedInterstitialAd: xd? = null
    @JvmField var consentForm: ConsentForm? = null

    /**
     * Lazy: built on the first update check, not during onCreate.
     */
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
    private lateinit var apps: LinearLayout
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var page: EditText
    private lateinit var servers: RadioGroup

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
        scrollView = WeakReference(scroll)

        state = TextView(this).also {
            it.textSize = 20f
            content.addView(it)
        }
        toggle = Button(this).also {
            it.setOnClickListener { connectOrDisconnect() }
            content.addView(it)
        }
        message = TextView(this).also { content.addView(it) }

        // Which config the next connect uses: the selected .sstp file or VPN Gate (pref "config").
        source = RadioGroup(this).also { content.addView(it) }
        // true selects the .sstp file, false VPN Gate; showConfigs and showServers rely on this
        // child order 0 and 1.
        for ((label, value) in listOf("Selected .sstp config" to true, "VPN Gate" to false)) {
            source.addView(RadioButton(this).also {
                it.text = label
                it.setOnClickListener { VpnUtils.putPrefValue(value, "config") }
            })
        }
        content.addView(TextView(this).also {
            it.text = "Saved configs"
            it.setTypeface(null, Typeface.BOLD)
        })
        configs = RadioGroup(this).also { content.addView(it) }

        // The per-app VPN Access list opens under its entry; then the pro purchase and the update check.
        content.addView(Button(this).also {
            it.text = "VPN Access"
            it.setOnClickListener { vpnAccess(false) }
        })
        apps = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
            content.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        content.addView(Button(this).also {
            it.text = "Buy pro"
            it.setOnClickListener { sendBroadcast(Intent("BUY")) }
        })
        // Play Core's update check: UpdateResultHandler takes its answer, RewardUpdateCallback a failure.
        content.addView(Button(this).also {
            it.text = "Check for update"
            it.setOnClickListener {
                updateManager.requestUpdateInfo(UpdateResultHandler(this), RewardUpdateCallback(this))
            }
        })

        // Server lists: VPN Gate's and ipspeed's pages, fetched by MainReceiver; a chosen server is used in VPN Gate mode.
        content.addView(TextView(this).also {
            it.text = "Server lists"
            it.setTypeface(null, Typeface.BOLD)
        })
        content.addView(Button(this).also {
            it.text = "Server lists: reload VPN Gate"
            it.setOnClickListener { reloadServers(0) }
        })
        page = EditText(this).also {
            it.tag = "page"
            it.hint = "ipspeed page"
            it.inputType = InputType.TYPE_CLASS_NUMBER
            it.setText("1")
            content.addView(it)
        }
        content.addView(Button(this).also {
            it.text = "Server lists: reload ipspeed"
            it.setOnClickListener { reloadServers(1) }
        })
        servers = RadioGroup(this).also { content.addView(it) }

        content.addView(TextView(this).also {
            it.text = "Log"
            it.setTypeface(null, Typeface.BOLD)
        })
        log = TextView(this).also {
            it.typeface = Typeface.MONOSPACE
            it.textSize = 12f
            content.addView(it)
        }
        setContentView(scroll)
        // Code 3 only refreshes the state line and the button.
        updateUi(null, 3)
        showConfigs()
        showServers()

        val filter = IntentFilter()
        // API 33 added the export flag; not exported, so other apps' broadcasts of these actions
        // don't reach it.
        for (action in listOf("UPDATE", "REFRESH", "BUY")) filter.addAction(action)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        // consent false, the default, means the form is still to be asked.
        loadAds(!(VpnUtils.getPrefValue(false, "consent") as Boolean))

        // prepare returns null once the user has allowed the VPN; the result for request code 0 is
        // not acted on.
        VpnService.prepare(this)?.let { startActivityForResult(it, 0) }
        // a recreated screen, or one reopened from recents, got its intent before: it is not imported again
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            IntentLauncher(this, intent, 0).run()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent so later reads of intent get this one, not the launch intent.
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
        // start is the value to switch to; stopping needs no VPN permission.
        val start = !(VpnUtils.getPrefValue(false, "start") as Boolean)
        val consent = if (start) VpnService.prepare(this) else null
        // Without permission the pref stays as it was; onActivityResult calls this again once it
        // is granted.
        if (consent != null) {
            updateUi("VPN is not prepared!", 0)
            startActivityForResult(consent, 1)
            return
        }
        VpnUtils.putPrefValue(start, "start")
        sendBroadcast(Intent("UPDATE").putExtra("start", start))
        val service = Intent(this, MainVpnService::class.java).setAction(if (start) "CONNECT" else "DISCONNECT")
        // From API 26 a service started this way must go to the foreground within seconds, or the
        // system ends the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service) else startService(service)
    }

    // Lists the saved configs; the selected one is "config_name", and "config_index" is its place in the
    // same listing, which the tile opens by index.
    fun showConfigs() {
        val useConfig = VpnUtils.getPrefValue(true, "config") as Boolean
        (source.getChildAt(if (useConfig) 0 else 1) as RadioButton).isChecked = true
        configs.removeAllViews()
        // listFiles gives null when the directory can't be read, and no set order, so config_index
        // is only good for this listing.
        val files = filesDir.listFiles(SstpFileFilter(0)) ?: arrayOf<File>()
        // The default pref "default" gives "default.sstp".
        val selected = VpnUtils.getPrefValue("default", "config_name") as String + ".sstp"
        // If the selected file is missing, config_index keeps its last value.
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

    // Asks MainReceiver for a list: url 0 VPN Gate, url 1 the ipspeed page in the page field.
    private fun reloadServers(url: Int) {
        // Text that is not a number gives 1; numbers are held to 1..127 to fit the byte: "300"
        // gives 127, "0" gives 1.
        val number = page.text.toString().toIntOrNull()?.coerceIn(1, 127) ?: 1
        sendBroadcast(Intent("UPDATE").putExtra("reload_servers", true).putExtra("url", url)
            .putExtra("page", number.toByte()))
    }

    // The saved lists (data/csv, data/servers<page>.json); the server "ip" and "port" name is checked in VPN Gate mode.
    fun showServers() {
        servers.removeAllViews()
        val rows = ArrayList<Pair<String, Pair<String, Int>>>()
        val dir = getDir("data", MODE_PRIVATE)
        // a fetch may still be writing the file; its last refresh reads it whole
        runCatching {
            @Suppress("UNCHECKED_CAST")
            val csv = ObjectInputStream(File(dir, "csv").inputStream()).use { it.readObject() } as Map<String, Map<String, String>>
            // A row without IP or Port throws here: runCatching drops it and the rows after it,
            // keeping those already added. A non-numeric port becomes 443.
            for (row in csv.values) {
                rows += "VPN Gate ${row["IP"]}:${row["Port"]} ${row["CountryShort"]} ${row["Ping"]} ms" to
                    (row["IP"]!! to (row["Port"]!!.toIntOrNull() ?: 443))
            }
        }
        val pages = dir.listFiles { file -> file.name.matches(Regex("servers\\d+\\.json")) }.orEmpty()
        // Sorted by the number in the name, so servers2 comes before servers10; a bad file skips
        // only itself.
        for (file in pages.sortedBy { it.name.filter(Char::isDigit).toInt() }) runCatching {
            val json = JSONObject(file.readText())
            for (key in json.keys()) {
                val cells = json.getJSONArray(key)
                rows += "ipspeed ${cells[0]}:${cells[1]} ${cells[2]} ${cells[3]}" to
                    (cells.getString(0) to (cells.getString(1).toIntOrNull() ?: 443))
            }
        }
        val vpnGate = !(VpnUtils.getPrefValue(true, "config") as Boolean)
        val chosen = VpnUtils.getPrefValue("219.100.37.200", "ip") to VpnUtils.getPrefValue(443, "port")
        for ((label, server) in rows) {
            servers.addView(RadioButton(this).also {
                it.text = label
                it.isChecked = vpnGate && server == chosen
                it.setOnClickListener {
                    VpnUtils.putPrefValue(server.first, "ip")
                    VpnUtils.putPrefValue(server.second, "port")
                    // Choosing a server also switches to VPN Gate mode.
                    VpnUtils.putPrefValue(false, "config")
                    (source.getChildAt(1) as RadioButton).isChecked = true
                }
            })
        }
    }

    // Not pro: the three ad kinds, and the consent form when asked; the callbacks keep what the SDKs answer.
    private fun loadAds(askConsent: Boolean) {
        // Pro: no ads and no consent form.
        if (VpnUtils.getPrefValue(false, "pro") as Boolean) return
        if (askConsent) {
            val form = ConsentForm(this, ConsentCallback(this))
            consentForm = form
            form.load() // shown once loaded
        }
        D6.load(this, "ca-app-pub-3940256099942544/9257395921", AppOpenCallback(this))
        Ea.load(this, "ca-app-pub-3940256099942544/1033173712", InterstitialCallback(this))
        xd.load(this, "ca-app-pub-3940256099942544/5354046379", RewardedInterstitialCallback(this))
    }

    // One method for the three names the code calls; updates from other threads are posted to the main one.
    fun updateUi(message: String?, code: Int) = runOnUiThread {
        when (code) {
            -2 -> if (message != null) log.append(message + "\n")
            0 -> this.message.text = message
            4, -11 -> showServers()
            -12 -> loadAds(true) // not pro (the purchase failed): consent again, ads on
            -6 -> loadAds(false) // a full-screen ad closed: load the next ones
            -9 -> sendBroadcast(Intent("BUY")) // ad-free chosen on the consent form
        }
        // Codes 3 and -2 refresh the state, so every log line also updates it.
        if (code == 3 || code == -2) {
            val start = VpnUtils.getPrefValue(false, "start") as Boolean
            // No running service counts as not connected.
            val connected = MainVpnService.running?.get()?.connected == true
            state.text = if (!start) "Disconnected" else if (connected) "Connected" else "Connecting..."
            toggle.text = if (start) "Disconnect" else "Connect"
        }
    }

    fun showMessage(message: String?, code: Int) = updateUi(message, code)

    fun refresh(message: String?, code: Int) = updateUi(message, code)

    // The VPN Access entry: (re)builds the app list on a worker thread; pressed while it is open, saves the switches
    // as the config's deny (off) and allow (on) arrays, which the next connect applies, and closes it.
    private fun vpnAccess(rebuild: Boolean) {
        // The first press, or a rebuild, loads the list; the next press saves and closes it.
        if (rebuild || apps.childCount == 0) {
            Thread(DeferredTask(this, apps, ui, 2)).start()
            return
        }
        val deny = JSONArray()
        val allow = JSONArray()
        // Only Switch children count; each one's tag is what gets stored.
        for (i in 0 until apps.childCount) {
            (apps.getChildAt(i) as? Switch)?.let { (if (it.isChecked) allow else deny).put(it.tag) }
        }
        // Built only from the current switches: an app not in the list is in neither array.
        VpnUtils.setConfigValue(deny, "deny")
        VpnUtils.setConfigValue(allow, "allow")
        apps.removeAllViews()
    }

    // The VPN Access search: only the switches whose label holds the text stay shown.
    override fun onQueryTextSubmit(query: String?): Boolean = onQueryTextChange(query)

    override fun onQueryTextChange(newText: String?): Boolean {
        for (i in 0 until apps.childCount) (apps.getChildAt(i) as? Switch)?.let {
            // Case is ignored; empty or null text shows every switch.
            it.visibility = if (it.text.contains(newText.orEmpty(), true)) View.VISIBLE else View.GONE
        }
        return true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Hides the keyboard when a field loses focus.
        if (!hasFocus) (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v?.windowToken, 0)
    }

    // The search field's own listeners are replaced by these: its search action submits and leaves the field.
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Other actions return false, leaving them to the default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        v?.clearFocus()
        return onQueryTextSubmit(v?.text?.toString())
    }

    /**
     * Never consumes a key.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean = false

    // The VPN Access menu (disabled by the builder while the VPN runs); items are told apart by title.
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // system_apps flips its stored value, then rebuilds the list. allow_all and deny_all
        // change only clickable switches. cancel closes the list without saving.
        when (val title = item.title.toString()) {
            "system_apps" -> {
                VpnUtils.putPrefValue(!item.isChecked, title)
                vpnAccess(true)
            }
            "allow_all", "deny_all" -> for (i in 0 until apps.childCount) (apps.getChildAt(i) as? Switch)
                ?.let { if (it.isClickable) it.isChecked = title == "allow_all" }
            "cancel" -> apps.removeAllViews()
        }
        // Every item counts as handled, known title or not.
        return true
    }
}
