/*
 * Runs the VPN as an Android foreground service. onStartCommand hands each intent action to
 * ConnectionController; startTask launches a ReconnectLoop coroutine, and startConnection builds a
 * fresh session whose job is stored so later calls can wait on it or test it. showNotification
 * renders status, and its mode argument decides whether it only posts, clears the notification or
 * tears the whole service down. retryConnection counts down vpnConnection.reconnectTries, then
 * either restarts the session or shuts down through mode 1. The class is also the billing listener
 * that sets the "pro" and "consent" preferences, while the companion object owns one shared
 * billing client whose setup is serialized by a mutex.
 */
package com.alvadex.sstp

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import androidx.emoji2.text.f_2
import com.android.billingclient.api.Purchase
import com.google.android.gms.internal.ads.go
import androidx.core.app.ServiceCompat
import com.google.android.gms.internal.ads.y0_2
import android.app.NotificationChannel
import app.vpn.config.VpnConfig as VpnConnection
import f1.i_2
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref
import android.content.pm.ServiceInfo
import org.json.JSONArray
import org.json.JSONObject
import app.main.ConnectionController
import app.main.Streams
import app.main.NoopCoroutine
import app.main.ServiceStopCoroutine
import app.main.ReconnectLoop
import app.vpn.util.VpnUtils
import session.SessionLogger
import app.billing.g
import app.billing.p_2
import app.billing.BillingCallbackHandler
import app.billing.BillingResult
import app.billing.ExternalOfferParams
import app.billing.OfferDetails
import app.billing.VpnServiceAction
import app.tunnel.WorkerTask
import billing.BillingConnection
import billing.BillingStatuses
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock
import params.OfferParamsBuilder
import app.util.AppHelpers
import java.lang.ref.WeakReference

/**
 * Implementing g routes billing callbacks here; the companion and the billing handlers also create
 * bare MainVpnService() instances only as listeners, and onCreate does not run for those, so their
 * lateinit fields stay unset.
 */
class MainVpnService : VpnService(), g {
    /**
     * Both this and notificationManager are filled on the first showNotification call of each
     * instance and reused afterwards.
     */
    lateinit var notificationBuilder: Notification.Builder
    lateinit var notificationManager: NotificationManager
    /**
     * onCreate sets this before its first showNotification call, which reads it as the content
     * intent; the order matters because reading an unset lateinit throws.
     */
    lateinit var contentIntent: PendingIntent
    /**
     * Created in onCreate with a SupervisorJob; showNotification mode 1 cancels it when a session
     * exists, and coroutines launched into a cancelled scope do not run.
     */
    lateinit var scope: CoroutineScope
    /**
     * retryConnection sets this to false; startTask reads it to decide whether to join the old
     * session job, and isConnecting reads it to tell setup from an established link.
     */
    var connected: Boolean = false
    /**
     * Holds the most recent ReconnectLoop job started by startTask; each call replaces the
     * reference.
     */
    var connectJob: Job? = null
    var backgroundJob: Job? = null
    /**
     * Set by startConnection and cleared only by the mode 1 teardown in showNotification.
     */
    var vpnSession: go? = null

    /**
     * Last action received from onStartCommand or retryConnection; retryConnection sets it to
     * "DISCONNECT" when no reconnect attempts remain.
     */
    @JvmField var state: String = "CONNECT"
    /**
     * Starts true, becomes false in startConnection, and returns to true at the end of the mode 1
     * teardown.
     */
    val stopped: AtomicBoolean = AtomicBoolean(true)
    /**
     * Built once per service instance with a reference to it; it carries reconnectTries, the
     * logger and the dispatcher used below.
     */
    val vpnConnection: VpnConnection = VpnConnection(this)
    /**
     * Traffic and echo counters are AtomicLong so several coroutines can update them without
     * locking; they start at zero and nothing in this class resets them.
     */
    val totalBytes: AtomicLong = AtomicLong(0)
    val receivedBytes: AtomicLong = AtomicLong(0)
    val sentBytes: AtomicLong = AtomicLong(0)
    val lcpEchoMillis: AtomicLong = AtomicLong(0)
    val sstpEchoMillis: AtomicLong = AtomicLong(0)
    val sentPackets: AtomicLong = AtomicLong(0)
    val receivedPackets: AtomicLong = AtomicLong(0)
    val socketSentBytes: AtomicLong = AtomicLong(0)

    /**
     * Made when the instance is constructed, through the application context, with the app label
     * as its tag; a partial wake lock keeps the CPU running while the screen is off.
     */
    val wakeLock: PowerManager.WakeLock = VpnUtils.getApplication()
        .getSystemService(POWER_SERVICE).let {
            val powerManager: PowerManager = it as PowerManager
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                VpnUtils.getApplication().applicationInfo
                    .loadLabel(VpnUtils.getApplication().packageManager).toString()
            )
        }

    val socketReceivedBytes: AtomicLong = AtomicLong(0)

    val jitterWindow: Int = 2
    /**
     * The initial capacity of 2 only presizes the list and does not cap how many samples it can
     * hold.
     */
    val jitterSamples: ArrayList<Long> = ArrayList(2)

    /**
     * Starts one session attempt: it broadcasts start, optionally takes the wake lock, replaces
     * vpnSession with a new session, launches its run job and posts a connecting notification.
     */
    fun startConnection(action: String?) {
        // The "start" extra set to true tells receivers a session is starting; mode 1 teardown
        // later sends false.
        sendBroadcast(Intent("UPDATE").putExtra("start", true))

        wakeLock.run {
            // The wake lock is taken only when the "wakelock" config value is true, and it
            // defaults to false.
            if (VpnUtils.getConfigValue(false, "wakelock") as Boolean) {
                sendBroadcast(
                    Intent("UPDATE").putExtra(
                        "LOG",
                        "acquiring wakelock..."
                    )
                )
                // The timeout is 10 * 60 * 1000 = 600000 ms, so a held lock lapses after ten
                // minutes even if disconnect never releases it.
                acquire((10 * 60 * 1000L))
                // one release on disconnect frees it, however many reconnects acquired it
                setReferenceCounted(false)
            }
        }

        // Stays false from here until the mode 1 teardown sets it back to true.
        stopped.set(false)
        // Each call makes a new session; startTask reads the previous session's job before this
        // reference is replaced.
        val session = go(vpnConnection)
        vpnSession = session
        val debugLog = VpnUtils.getConfigValue(true, "debug_log") as Boolean
        // The logger is attached before the job below is launched, so run() sees it from the
        // start; "debug_log" defaults to true.
        vpnConnection.logger = SessionLogger(session, debugLog)
        // Storing the launched job on the session lets startTask join it and lets isConnecting
        // check whether it is still active.
        session.p = vpnConnection.vpnService.scope.launch(
            vpnConnection.dispatcher
        ) { session.run() }
        sendBroadcast(Intent("UPDATE").putExtra("LOG", "Client is initialized."))

        // The call uses mode -1, so it only posts; the action "RECONNECT" picks the reconnecting
        // text and any other action, null included, picks connecting.
        showNotification(
            when (action) {
                "RECONNECT" -> "Reconnecting..."
                else -> "Connecting..."
            }, -1
        )
        // A weak reference lets the companion's isConnecting reach the live service without
        // keeping a destroyed one in memory.
        running = WeakReference(this)
    }

    /*
     * Launches the connection coroutine on the default dispatcher.
     * */
    fun startTask(action: String?) {
        // The catch sees only failures thrown while launching; exceptions inside the coroutine do
        // not reach it.
        try {
            // The flag starts true and is handed to ReconnectLoop as a shared reference, so
            // changes made inside the loop are visible to whoever holds the same Ref.
            val flag: Ref.BooleanRef = Ref.BooleanRef()
            flag.element = true
            // A session that is failing asks for this from inside its own job: let that job end first.
            val previous = vpnSession?.p

            connectJob = scope.launch(
                Dispatchers.Default
            ) {
                // After retryConnection sets connected to false, the new loop waits for the old
                // session job to finish; when still connected it starts at once.
                if (!connected) {
                    previous?.join()
                }
                // A null action is passed on as "RECONNECT".
                ReconnectLoop(this@MainVpnService, flag, action ?: "RECONNECT")(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the status notification and acts on mode: -1 posts it, 0 posts it with ongoing and
     * foreground flags, 1 tears the service down, 2 removes it, and any other value only builds
     * it. The built notification is returned in every case, and each call blocks the calling
     * thread for one second.
     */
    fun showNotification(message: String, mode: Int): Notification {
        try {
            // The app label serves as both the channel id and the channel name.
            val appName: String = applicationInfo.loadLabel(packageManager).toString()
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)

            // The "config" preference defaults to true and chooses between the saved config name
            // and a fixed label.
            val useConfig = VpnUtils.getPrefValue(true, "config") as Boolean
            if (!::notificationManager.isInitialized) {
                notificationManager = getSystemService("notification") as NotificationManager
            }
            // Channel creation and the action buttons happen once per instance, so repeated calls
            // do not add duplicate buttons.
            if (!::notificationBuilder.isInitialized) {
                val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(this, appName)
                } else {
                    Notification.Builder(this)
                }
                notificationBuilder = builder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(NotificationChannel(appName, appName, NotificationManager.IMPORTANCE_HIGH))
                } else {
                    builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_MAX)
                }
                // Each button sends its action string back to this service as the intent action,
                // where onStartCommand stores it in state; the two PendingIntents share request
                // code 0 but stay distinct because their actions differ.
                for (action in arrayOf("DISCONNECT", "RECONNECT")) {
                    notificationBuilder.addAction(
                        0,
                        action,
                        PendingIntent.getService(
                            applicationContext,
                            0,
                            Intent(applicationContext, MainVpnService::class.java).setAction(action),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }
            }

            var strList: List<String> = ArrayList<String>()
            // A traffic message must split on "|" into at least five parts; "Traffic:|A|B|C|D"
            // gives the lines "A", "Traffic: B" and "C D", and fewer parts throw an index error
            // that the catch below rethrows.
            val isTraffic = message.startsWith("Traffic:")
            if (isTraffic) {
                strList = message.split("|")
            }

            // The config name defaults to "default" when the preference is missing.
            val configName: String = if (useConfig) {
                VpnUtils.getPrefValue("default", "config_name") as String
            } else {
                "VPN Gate"
            }

            val style: Notification.InboxStyle = Notification.InboxStyle().apply {
                setBigContentTitle("Data")
                addLine(if (isTraffic) strList[1] else message)
                if (isTraffic) {
                    addLine("${strList[0]} ${strList[2]}")
                    addLine("${strList[3]} ${strList[4]}")

                    // Each layer counter reads as 0 when there is no session or no traffic object.
                    val layer1Up = AppHelpers.formatBytes(
                        vpnSession?.j?.traffic?.layer1Sent?.get() ?: 0L
                    )

                    val layer1Down = AppHelpers.formatBytes(
                        vpnSession?.j?.traffic?.layer1Received?.get() ?: 0L
                    )

                    addLine("Layer 1: ↑ $layer1Up ↓ $layer1Down")

                    val layer2Up = AppHelpers.formatBytes(
                        vpnSession?.j?.traffic?.layer2Sent?.get() ?: 0L
                    )

                    val layer2Down = AppHelpers.formatBytes(
                        vpnSession?.j?.traffic?.layer2Received?.get() ?: 0L
                    )

                    addLine("Layer 2: ↑ $layer2Up ↓ $layer2Down")
                }
            }

            // The same builder is reused across calls, so settings from earlier calls carry over,
            // while style and content text are replaced each time.
            val notification: Notification = notificationBuilder.apply {
                setSmallIcon(R.drawable.ic_notification_24)
                    .setUsesChronometer(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setSubText(packageInfo.versionName?.trim())
                    .setContentText(
                        if (!isTraffic) message else "VPN Connected to: $configName",
                    ).setStyle(style)
            }.build()

            // Only non-traffic messages are broadcast as LOG entries, so periodic traffic updates
            // do not fill the log.
            if (!isTraffic) {
                sendBroadcast(
                    Intent("UPDATE")
                        .putExtra(
                            "LOG",
                            message
                        )
                )
            }

            // This runs before any mode is acted on, so onCreate, onRevoke and onDestroy each wait
            // one second on the thread that called them.
            TimeUnit.MILLISECONDS.sleep(1000)

            when (mode) {
                -1 -> {
                    // Id 1 matches the id used for startForeground, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(1, notification)
                }

                0 -> {
                    notification.flags = notification.flags or (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR or Notification.FLAG_FOREGROUND_SERVICE)
                    notificationManager.notify(1, notification)
                }

                1 -> {
                    val session = vpnSession
                    // The c() call, the clearing of vpnSession and the scope cancel all happen
                    // only when a session exists; a teardown with no session leaves scope active.
                    if (session != null) {
                        session.c()
                        vpnSession = null

                        // Cancel the job of the service scope.
                        scope.cancel()
                    }
                    // The check avoids releasing a lock that was never acquired or that already
                    // lapsed after its ten-minute timeout.
                    if (wakeLock.isHeld) {
                        wakeLock.release()
                    }

                    // API 24 and up goes through the Streams helper; older versions call
                    // stopForeground(true), which also removes the notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Streams.stopForeground(this)
                    } else {
                        stopForeground(true)
                    }
                    stopSelf()

                    // cancelAll removes notification 1 as well as any other notification this app
                    // has posted.
                    notificationManager.cancelAll()

                    stopped.set(true)
                    // Sent last, after stopped is true, so receivers that see start=false find the
                    // service already marked stopped.
                    sendBroadcast(Intent("UPDATE").putExtra("start", false))
                }

                2 -> {
                    // Mode 2 removes the notification but leaves the session, the wake lock and
                    // the foreground state untouched.
                    notificationManager.cancel(1)
                }
            }
            return notification
        } catch (th: Throwable) {
            throw th
        }
    }

    /**
     * Only a zero response code sets both the "pro" and "consent" preferences; any other code does
     * nothing.
     */
    override fun onAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode == 0) {
            VpnUtils.getApplication().run {
                sendBroadcast(
                    Intent("UPDATE").putExtra(
                        "LOG",
                        "Acknowledged ${billingResult.debugMessage}"
                    )
                )

                // putPrefValue takes the value first and the key second, the same order
                // getPrefValue uses for default and key.
                VpnUtils.putPrefValue(true, "pro")
                VpnUtils.putPrefValue(true, "consent")
            }
        }
    }

    /**
     * Handles product details: for an offer whose c is "pro" it queries existing purchases, then
     * starts the purchase flow if "pro" is not yet set. A context that is not a list of
     * OfferDetails throws ClassCastException, which the catch below prints.
     */
    override fun onProductDetails(p0: BillingResult, productDetailsResult: BillingCallbackHandler) {
        try {
            when (p0.responseCode) {
                0 -> {
                    for (f in productDetailsResult.context as List<OfferDetails>) {
                        if (f.c == "pro") {
                            val client: BillingConnection = billingClient
                            // A fresh instance, not this one, receives the query results.
                            val service = MainVpnService()
                            // Query existing purchases; report a failed query to the listener.
                            if (BillingConnection.g(
                                    WorkerTask(client, service),
                                    30000L,
                                    VpnServiceAction(client, service, 2),
                                    client.t(),
                                    client.f()
                                ) == null
                            ) {
                                // If g returns null, the result from w() is logged and handed to
                                // acknowledgePurchases with an empty list, which changes nothing
                                // because that method acts only on non-empty lists.
                                val result: BillingResult = client.w()
                                client.logEvent(25, 9, result)
                                service.acknowledgePurchases(result, emptyList())
                            }

                            // The flow is launched only while "pro" is still false and client.b()
                            // reports a zero response code.
                            if (!(VpnUtils.getPrefValue(false, "pro") as Boolean) && client.b().responseCode == 0) {
                                val paramsBuilder = OfferParamsBuilder()
                                paramsBuilder.offerDetails = f
                                // When f.a() is null, no offer token is set and the builder keeps
                                // its own default.
                                if (f.a() != null) {
                                    f.a()?.a?.run {
                                        paramsBuilder.offerToken = this
                                    }
                                }

                                if (paramsBuilder.offerDetails == null) {
                                    throw NullPointerException("ProductDetails is required for constructing ProductDetailsParams.")
                                }

                                val productList = listOf(ExternalOfferParams(paramsBuilder))
                                val flowBuilder = K.a_2(16, false)
                                val updateParams = y0_2(6)
                                updateParams.j = true
                                flowBuilder.k = updateParams
                                flowBuilder.j = ArrayList(productList)
                                val flowParams = flowBuilder.d()
                                // The flow is launched only when MainActivity.ma still refers to
                                // an activity; otherwise the built params are dropped.
                                if (MainActivity.ma.get() != null) {
                                    client.c(MainActivity.ma.get()!! as Activity, flowParams)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPurchasesUpdated(p0: BillingResult, listPurchase: List<Purchase>?) {
        when (p0.responseCode) {
            0 -> {
                listPurchase?.let { purchases ->
                    for (purchase: Purchase in purchases) {
                        purchase.c.optInt("purchaseState", 1)
                    }
                }
            }

            else -> {
                // Any nonzero code cancels the pending consentJob, if one exists, and broadcasts
                // consent=false.
                consentJob?.let {
                    it.cancel()
                }
                VpnUtils.getApplication().sendBroadcast(Intent("UPDATE").putExtra("consent", false))
            }
        }
    }

    /**
     * Grants "pro" for each purchase whose product ids include "pro" and which is not pending, and
     * requests acknowledgement when the purchase JSON says it is not yet acknowledged.
     */
    override fun acknowledgePurchases(p0: BillingResult, p1: List<Purchase>) {
        try {
            if (p0.responseCode == 0 && p1.isNotEmpty()) {
                for (purchase in p1) {
                    val json: JSONObject = purchase.c
                    val productIds = ArrayList<String>()
                    // Ids come from the "productIds" array when that key is present, otherwise
                    // from a single "productId"; with neither key the list stays empty and the
                    // purchase is skipped.
                    if (json.has("productIds")) {
                        val array: JSONArray? = json.optJSONArray("productIds")
                        if (array != null) {
                            for (index in 0 until array.length()) {
                                productIds.add(array.optString(index))
                            }
                        }
                    } else if (json.has("productId")) {
                        productIds.add(json.optString("productId"))
                    }
                    // Purchase state 4 means pending; everything else counts as purchased.
                    if (productIds.contains("pro") && (if (json.optInt("purchaseState", 1) != 4) 1 else 2) == 1) {
                        // For example,
                        // {"productIds":["pro"],"purchaseState":1,"acknowledged":false} passes,
                        // sets both preferences and goes on to request acknowledgement.
                        VpnUtils.putPrefValue(true, "pro")
                        VpnUtils.putPrefValue(true, "consent")
                        // "acknowledged" defaults to true, so a purchase without that key never
                        // triggers a request.
                        if (!json.optBoolean("acknowledged", true)) {
                            // When there is no "token" key, optString falls back to the
                            // "purchaseToken" value.
                            val token: String? = json.optString("token", json.optString("purchaseToken"))
                            if (token == null) {
                                throw IllegalArgumentException("Purchase token must be set")
                            }
                            val ackParams = X.a_2(5)
                            ackParams.j = token
                            // A new instance receives the result, so the acknowledgement lands in
                            // that instance's onAcknowledged.
                            billingClient.a(ackParams, MainVpnService())
                        }
                        // One bare UPDATE broadcast is sent for each matching purchase.
                        VpnUtils.getApplication().sendBroadcast(Intent("UPDATE"))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
     * Uses up one reconnect attempt and reconnects, or disconnects
     * when no attempts are left or there is no network.
     * */
    fun retryConnection(action: String?): Boolean {
        // A null action leaves everything unchanged and returns true.
        if (action != null) {
            state = action
            connected = false

            // Without a network it returns false before any attempt is used up.
            if (!VpnUtils.isNetworkConnected()) {
                return false
            }
            // The action "RECONNECT" gives the message "Failed to reconnect".
            val failedMessage = "Failed to " + action.lowercase(Locale.ROOT)

            // The count drops before it is tested: 3 becomes 2, which posts "2 attempt/s left..."
            // and reconnects; 1 becomes 0, which tears down and returns false.
            vpnConnection.reconnectTries--
            vpnSession?.e(false, NoopCoroutine(1, null) as suspend () -> Unit)

            if (vpnConnection.reconnectTries == 0) {
                state = "DISCONNECT"
                showNotification(failedMessage, 1)
                return false
            }
            showNotification(
                "${vpnConnection.reconnectTries} attempt/s left to reconnect, please wait... ",
                -1
            )
            // startConnection is called directly, so unlike startTask there is no wait on the
            // previous session job.
            startConnection(action)
        }
        return true
    }

    /**
     * Sets contentIntent and scope before any showNotification call, then starts in the foreground
     * either as an idle service or as a running VPN, depending on the "start" preference.
     */
    override fun onCreate() {
        super.onCreate()
        try {
            // Tapping the notification opens MainActivity, and the CLEAR_TOP and SINGLE_TOP flags
            // reuse an existing instance instead of stacking a new one.
            PendingIntent.getActivity(
                this,
                1,
                Intent(
                    this@MainVpnService,
                    MainActivity::class.java
                ).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ).let {
                contentIntent = it
                scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
            }

            // When "start" is false, the notification argument is built first in mode 1, so the
            // teardown and stopSelf run before startForeground receives it.
            if (!(VpnUtils.getPrefValue(false, "start") as Boolean)) {
                // API 34 and up requires a foreground service type, and data sync is the one
                // passed here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceCompat.startForeground(this, 1, showNotification("I am not in use yet.", 1), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(1, showNotification("I'm not used.", 1))
                }
            } else if (prepare(this) == null && VpnUtils.getPrefValue(
                    false, "start"
                ) as Boolean
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceCompat.startForeground(
                        this, 1, showNotification(
                            "The service is running in foreground.",
                            0
                        ), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                } else {
                    startForeground(
                        1,
                        showNotification("The service is running in foreground.", 0)
                    )
                }

                // Expiry defaults to "indeterminate", and that value skips the day count.
                val expiry = VpnUtils.getConfigValue("indeterminate", "expiry") as String
                if ((VpnUtils.getPrefValue(true, "config") as Boolean) && expiry != "indeterminate") {
                    val now: Date = Calendar.getInstance().time
                    val sdf: DateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
                    // Formatting and then parsing drops the time of day, so both dates fall at
                    // midnight; two dates five days apart give 5 * 86400000 / 86400000 = 5, and a
                    // past date gives a negative count that triggers the warning.
                    val currentDate: Date? = sdf.parse(sdf.format(now))
                    // An expiry string not in MM-dd-yyyy form makes parse throw, and the outer
                    // catch prints the error.
                    val expiryDate: Date = sdf.parse(expiry)!!
                    val expiryDay: Date = sdf.parse(sdf.format(expiryDate))!!
                    val days: Long = (expiryDay.time - currentDate!!.time) / 86400000

                    sendBroadcast(
                        Intent("UPDATE")
                            .putExtra(
                                "LOG",
                                if (days < 0L) "Warning: Config is expired." else "Config will expire in approximately: $days day/s"
                            )
                    )
                } else {
                    sendBroadcast(Intent("UPDATE").putExtra("LOG", "Config has an indeterminate expiry date."))
                }

                // runBlocking holds onCreate until ServiceStopCoroutine finishes.
                runBlocking(block = ServiceStopCoroutine(this, null) as suspend CoroutineScope.() -> Unit)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRevoke() {
        super.onRevoke()
        // A revoked VPN permission takes the same full mode 1 teardown as a stop.
        showNotification("Service is revoked.", 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // super.onDestroy runs first, and the mode 1 teardown follows it.
        showNotification("Service is destroyed.", 1)
    }

    /**
     * Stores the intent action in state and runs ConnectionController to completion on the calling
     * thread; the controller can change the returned start mode through the shared IntRef.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val startMode: Ref.IntRef = Ref.IntRef().also {
            // START_NOT_STICKY remains the result when the intent or its action is null or the
            // controller throws.
            it.element = START_NOT_STICKY
        }

        if (intent != null) {
            try {
                val action = intent.action
                if (action != null) {
                    state = action
                    runBlocking { ConnectionController(this@MainVpnService, startMode).run() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return startMode.element
    }

    companion object {
        var consentJob: Job? = null
        var running: WeakReference<MainVpnService>? = null

        // True while the running service's session is being set up and is not connected yet.
        @JvmStatic
        fun isConnecting(): Boolean {
            // Returns false when no live service, no session or no session job exists.
            val service = running?.get() ?: return false
            val job = service.vpnSession?.p ?: return false
            return job.isActive && !service.connected
        }

        /**
         * As a SupervisorJob, a failure in one billing setup coroutine does not cancel the others
         * launched in sharedScope.
         */
        @JvmField val sharedJob: Job = SupervisorJob()
        val billingClient: BillingConnection
        val sharedScope: CoroutineScope
        val purchaseListener: Mutex
        val alreadyConnectedResult: BillingResult
        /**
         * The latest billing setup, read and replaced only while purchaseListener is locked.
         */
        private var billingSetup: Deferred<BillingResult>? = null

        /**
         * Runs on first use of the companion and builds one billing client shared by every
         * instance, with a new MainVpnService as its purchases listener.
         */
        init {
            // Billing client with a service instance as the purchases listener.
            val application = VpnUtils.getApplication()
            val builder = f_2(application)
            builder.c = MainVpnService()
            builder.a = i_2(21)
            if (builder.c == null) {
                throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
            }
            if (builder.a == null) {
                throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
            }
            val pendingParams = builder.a as i_2
            billingClient = if (builder.c != null) {
                val listener = builder.c as MainVpnService
                // builder.a() decides whether p_2 or BillingConnection is constructed.
                if (builder.a()) p_2(pendingParams, application, listener, builder)
                else BillingConnection(pendingParams, application, listener, builder)
            } else {
                if (builder.a()) p_2(pendingParams, application, builder)
                else BillingConnection(pendingParams, application, builder)
            }

            sharedScope = CoroutineScope(Dispatchers.Default + sharedJob)
            purchaseListener = Mutex()

            val resultBuilder = BillingResult.newBuilder()
            resultBuilder.responseCode = 0
            resultBuilder.debugMessage = "Billing client is already connected"
            // A fixed result with response code 0, returned by awaitBillingSetup when the client
            // is already ready.
            alreadyConnectedResult = resultBuilder.build()
        }

        // Starts the billing setup, unless one is under way or the client is connected.
        @JvmStatic
        suspend fun connectBilling(client: BillingConnection) {
            purchaseListener.withLock {
                val setup = billingSetup
                // A setup is reused while it is still running; a new one starts only when none
                // exists yet or the last one has finished and the client is still not ready.
                if (setup == null || (setup.isCompleted && !client.isReady())) {
                    billingSetup = sharedScope.async {
                        // The deferred completes only when BillingCallbackHandler resumes the
                        // continuation, so every waiter on it depends on that callback arriving.
                        suspendCoroutine<BillingResult> { client.startConnection(BillingCallbackHandler(it)) }
                    }
                }
            }
        }

        // The answer of the setup that connectBilling started; a connected client is already set up.
        @JvmStatic
        suspend fun awaitBillingSetup(client: BillingConnection): BillingResult {
            // A ready client returns at once without taking the lock.
            if (client.isReady()) {
                return alreadyConnectedResult
            }
            // The deferred is read under the lock but awaited outside it, so connectBilling is not
            // blocked while a setup is still pending.
            val setup = purchaseListener.withLock { billingSetup }
            // With no setup started, the result is SERVICE_DISCONNECTED.
            return setup?.await() ?: BillingStatuses.SERVICE_DISCONNECTED
        }
    }
}
