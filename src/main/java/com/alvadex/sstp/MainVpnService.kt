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
import com.google.android.gms.internal.ads.iH
import com.google.android.gms.internal.ads.y0_2
import compat.NotificationApi
import connection.VpnConnection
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
import l3.B_2
import l3.S_2
import l3.T_2
import l3.a0_2
import l3.f0_2
import l3.r_2
import l3.t_2
import l3.u_2
import l3.x
import o3.n_2
import org.json.JSONArray
import org.json.JSONObject
import service.ConnectCoroutine
import service.ForegroundHelper
import app.main.NoopCoroutine
import app.main.ServiceStopCoroutine
import service.StartCoroutine
import session.SessionCoroutine
import session.SessionLogger
import app.billing.g
import app.billing.p_2
import util.AppUtil

class MainVpnService : VpnService(), g {
    lateinit var notificationBuilder: Notification.Builder
    lateinit var notificationManager: NotificationManager
    lateinit var contentIntent: PendingIntent
    lateinit var scope: t_2
    var connected: Boolean = false
        private set
    var connectJob: S_2? = null
    var backgroundJob: S_2? = null
    var vpnSession: go? = null

    var state: String = "CONNECT"
    val stopped: AtomicBoolean = AtomicBoolean(true)
    val vpnConnection: VpnConnection = VpnConnection(this)
    val connectTime: AtomicLong = AtomicLong(0)
    val lastUploadBytes: AtomicLong = AtomicLong(0)
    val lastDownloadBytes: AtomicLong = AtomicLong(0)
    val sessionStartBytes: AtomicLong = AtomicLong(0)
    val uploadBytes: AtomicLong = AtomicLong(0)
    val downloadBytes: AtomicLong = AtomicLong(0)
    val layer2UploadBytes: AtomicLong = AtomicLong(0)
    val layer2DownloadBytes: AtomicLong = AtomicLong(0)

    val wakeLock: PowerManager.WakeLock = MainReceiver.getApplication()
        .getSystemService(POWER_SERVICE).let {
            val powerManager: PowerManager = it as PowerManager
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                MainReceiver.getApplication().applicationInfo
                    .loadLabel(MainReceiver.getApplication().packageManager).toString()
            )
        }

    val lastNotifyTime: AtomicLong = AtomicLong(0)

    val maxRetries: Int = 2
    val pendingActions: ArrayList<String> = ArrayList(2)

    fun startConnection(action: String?) {
        sendBroadcast(Intent("UPDATE").putExtra("start", true))

        wakeLock.run {
            if (MainReceiver.getConfigValue(false, "wakelock") as Boolean) {
                sendBroadcast(
                    Intent("UPDATE").putExtra(
                        "LOG",
                        "acquiring wakelock..."
                    )
                )
                acquire((10 * 60 * 1000L))
                setReferenceCounted(true)
            }
        }

        stopped.set(false)
        val session = go(vpnConnection)
        val debugLog = MainReceiver.getConfigValue(true, "debug_log") as Boolean
        vpnConnection.logger = SessionLogger(session, debugLog)
        session.p = u_2.m(
            vpnConnection.service.scope,
            vpnConnection.dispatcher,
            SessionCoroutine(session, null),
            2
        )
        sendBroadcast(Intent("UPDATE").putExtra("LOG", "Client is initialized."))

        showNotification(
            when (action) {
                "RECONNECT" -> "Reconnecting..."
                else -> "Connecting..."
            }, -1
        )
        vpnSession = session
    }

    /*
     * Launches the connection coroutine on the main dispatcher.
     * */
    fun startTask(action: String?) {
        try {
            val flag: c3.k_2 = c3.k_2()
            flag.i = true

            connectJob = u_2.m(
                scope,
                n_2.a.m,
                ConnectCoroutine(this, flag, action, null),
                2
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showNotification(message: String, mode: Int): Notification {
        try {
            val appName: String = applicationInfo.loadLabel(packageManager).toString()
            val pm: PackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)

            val b = MainReceiver.getPrefValue(true, "config") as Boolean
            if (!::notificationManager.isInitialized) {
                notificationManager = getSystemService("notification") as NotificationManager
            }
            if (!::notificationBuilder.isInitialized) {
                val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= 26) {
                    NotificationApi.newBuilder(this, appName)
                } else {
                    Notification.Builder(this)
                }
                notificationBuilder = builder
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationApi.prepareChannel()
                    notificationManager.createNotificationChannel(NotificationApi.newChannel(appName, appName))
                } else {
                    builder.setDefaults(-1).setPriority(2)
                }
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
            val zBStartsWith = message.startsWith("Traffic:")
            if (zBStartsWith) {
                strList = message.split("|")
            }

            val st: String = if (b) {
                MainReceiver.getPrefValue("default", "config_name") as String
            } else {
                "VPN Gate"
            }

            val style: Notification.InboxStyle = Notification.InboxStyle().apply {
                setBigContentTitle("Data")
                addLine(if (zBStartsWith) strList[1] else message)
                if (zBStartsWith) {
                    addLine("${strList[0]} ${strList[2]}")
                    addLine("${strList[3]} ${strList[4]}")

                    val layer1Up = AppUtil.formatBytes(
                        (vpnSession?.j as VpnConnection?)?.traffic?.layer1Sent?.get() ?: 0L
                    )

                    val layer1Down = AppUtil.formatBytes(
                        (vpnSession?.j as VpnConnection?)?.traffic?.layer1Received?.get() ?: 0L
                    )

                    addLine("Layer 1: ↑ $layer1Up ↓ $layer1Down")

                    val layer2Up = AppUtil.formatBytes(
                        (vpnSession?.j as VpnConnection?)?.traffic?.layer2Sent?.get() ?: 0L
                    )

                    val layer2Down = AppUtil.formatBytes(
                        (vpnSession?.j as VpnConnection?)?.traffic?.layer2Received?.get() ?: 0L
                    )

                    addLine("Layer 2: ↑ $layer2Up ↓ $layer2Down")
                }
            }

            val notification1: Notification = notificationBuilder.apply {
                setSmallIcon(R.drawable.ic_notification_24)
                    .setUsesChronometer(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setSubText(pm.versionName?.trim())
                    .setContentText(
                        if (!zBStartsWith) message else "VPN Connected to: $st",
                    ).setStyle(style)
            }.build()

            if (!zBStartsWith) {
                sendBroadcast(
                    Intent("UPDATE")
                        .putExtra(
                            "LOG",
                            message
                        )
                )
            }

            TimeUnit.MILLISECONDS.sleep(1000)

            when (mode) {
                -1 -> {
                    notificationManager.notify(1, notification1)
                }

                0 -> {
                    val flags: Int = notification1.flags or (2 or 32 or 64)
                    notification1.flags = flags
                    notificationManager.notify(1, notification1)
                }

                1 -> {
                    val session = vpnSession
                    if (session != null) {
                        session.c()
                        vpnSession = null

                        // Cancel the job of the service scope.
                        val currentScope: t_2 = scope
                        val job = (currentScope as o3.d_2).i.f(r_2.j) as S_2?
                            ?: throw IllegalStateException(
                                "Scope cannot be cancelled because it does not have a job: $currentScope"
                            )
                        val jobSupport = job as a0_2
                        jobSupport.o(T_2(jobSupport.q(), null, jobSupport))
                    }
                    if (wakeLock.isHeld) {
                        wakeLock.release()
                    }

                    if (Build.VERSION.SDK_INT >= 24) {
                        ForegroundHelper.removeForeground(this)
                    } else {
                        stopForeground(true)
                    }
                    stopSelf()

                    notificationManager.cancelAll()

                    stopped.set(true)
                    sendBroadcast(Intent("UPDATE").putExtra("start", false))
                }

                2 -> {
                    notificationManager.cancel(1)
                }
            }
            return notification1
        } catch (th: Throwable) {
            throw th
        }
    }

    override fun h(billingResult: t0.d_2) {
        if (billingResult.a == 0) {
            MainReceiver.getApplication().run {
                sendBroadcast(
                    Intent("UPDATE").putExtra(
                        "LOG",
                        "Acknowledged ${billingResult.c}"
                    )
                )

                MainReceiver.putPrefValue(true, "pro")
                MainReceiver.putPrefValue(true, "consent")
            }
        }
    }

    override fun i(p0: t0.d_2, productDetailsResult: t0.h_2) {
        try {
            when (p0.a) {
                0 -> {
                    for (f in productDetailsResult.i as List<t0.f_2>) {
                        if (f.c == "pro") {
                            val client: t0.a_2 = billingClient
                            val service = MainVpnService()
                            // Query existing purchases; report a failed query to the listener.
                            if (t0.a_2.g(
                                    A3.e(client, service),
                                    30000L,
                                    t0.k_2(client, service, 2),
                                    client.t(),
                                    client.f()
                                ) == null
                            ) {
                                val result: t0.d_2 = client.w()
                                client.A(25, 9, result)
                                service.k(result, com.google.android.gms.internal.play_billing.u_2.m)
                            }

                            if (!(MainReceiver.getPrefValue(false, "pro") as Boolean) && client.b().a == 0) {
                                val paramsBuilder = N1.h_2(16, false)
                                paramsBuilder.j = f
                                if (f.a() != null) {
                                    f.a()?.a?.run {
                                        paramsBuilder.k = this
                                    }
                                }

                                if (paramsBuilder.j == null) {
                                    throw NullPointerException("ProductDetails is required for constructing ProductDetailsParams.")
                                }

                                val productList = listOf(t0.c_2(paramsBuilder))
                                val flowBuilder = K.a_2(16, false)
                                val updateParams = y0_2(6)
                                updateParams.j = true
                                flowBuilder.k = updateParams
                                flowBuilder.j = ArrayList(productList)
                                val flowParams = flowBuilder.d()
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

    override fun j(p0: t0.d_2, listPurchase: List<Purchase>?) {
        when (p0.a) {
            0 -> {
                listPurchase?.let { purchases ->
                    for (purchase: Purchase in purchases) {
                        purchase.c.optInt("purchaseState", 1)
                    }
                }
            }

            else -> {
                consentJob?.let {
                    u_2.c(it)
                }
                MainReceiver.getApplication().sendBroadcast(Intent("UPDATE").putExtra("consent", false))
            }
        }
    }

    override fun k(p0: t0.d_2, p1: List<Purchase>) {
        try {
            if (p0.a == 0 && p1.isNotEmpty()) {
                for (purchase in p1) {
                    val json: JSONObject = purchase.c
                    val productIds = ArrayList<String>()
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
                        MainReceiver.putPrefValue(true, "pro")
                        MainReceiver.putPrefValue(true, "consent")
                        if (!json.optBoolean("acknowledged", true)) {
                            val token: String? = json.optString("token", json.optString("purchaseToken"))
                            if (token == null) {
                                throw IllegalArgumentException("Purchase token must be set")
                            }
                            val ackParams = X.a_2(5)
                            ackParams.j = token
                            billingClient.a(ackParams, MainVpnService())
                        }
                        MainReceiver.getApplication().sendBroadcast(Intent("UPDATE"))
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
        if (action != null) {
            state = action
            connected = false

            if (!MainReceiver.isNetworkConnected()) {
                return false
            }
            val failedMessage = "Failed to " + action.lowercase(Locale.ROOT)

            vpnConnection.retriesLeft--
            vpnSession?.e(false, NoopCoroutine(1, null))

            if (vpnConnection.retriesLeft == 0) {
                state = "DISCONNECT"
                showNotification(failedMessage, 1)
                return false
            }
            showNotification(
                "${vpnConnection.retriesLeft} attempt/s left to reconnect, please wait... ",
                -1
            )
            startConnection(action)
        }
        return true
    }

    override fun onCreate() {
        super.onCreate()
        try {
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
                scope = u_2.a(B_2.b + f0_2())
            }

            if (!(MainReceiver.getPrefValue(false, "start") as Boolean)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    iH.i(this, showNotification("I am not in use yet.", 1))
                } else {
                    startForeground(1, showNotification("I'm not used.", 1))
                }
            } else if (prepare(this) == null && MainReceiver.getPrefValue(
                    false, "start"
                ) as Boolean
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    iH.i(
                        this, showNotification(
                            "The service is running in foreground.",
                            0
                        )
                    )
                } else {
                    startForeground(
                        1,
                        showNotification("The service is running in foreground.", 0)
                    )
                }

                val expiry = MainReceiver.getConfigValue("indeterminate", "expiry") as String
                if ((MainReceiver.getPrefValue(true, "config") as Boolean) && expiry != "indeterminate") {
                    val now: Date = Calendar.getInstance().time
                    val sdf: DateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
                    val currentDate: Date? = sdf.parse(sdf.format(now))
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

                u_2.p(ServiceStopCoroutine(this, null))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRevoke() {
        super.onRevoke()
        showNotification("Service is revoked.", 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        showNotification("Service is destroyed.", 1)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val resultCode: c3.l_2 = c3.l_2().also {
            it.i = 2
        }

        if (intent != null) {
            try {
                val action = intent.action
                if (action != null) {
                    state = action
                    u_2.p(StartCoroutine(this, resultCode, null))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return resultCode.i
    }

    companion object {
        var consentJob: x? = null
        val billingClient: t0.a_2
        val sharedScope: o3.d_2
        val purchaseListener: r3.d_2
        val alreadyConnectedResult: t0.d_2

        init {
            // Billing client with a service instance as the purchases listener.
            val application = MainReceiver.getApplication()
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
                if (builder.a()) p_2(pendingParams, application, listener, builder)
                else t0.a_2(pendingParams, application, listener, builder)
            } else {
                if (builder.a()) p_2(pendingParams, application, builder)
                else t0.a_2(pendingParams, application, builder)
            }

            sharedScope = u_2.a(B_2.b + f0_2())
            purchaseListener = r3.d_2()

            val resultBuilder = t0.d_2.a()
            resultBuilder.b = 0
            resultBuilder.d = "Billing client is already connected"
            alreadyConnectedResult = resultBuilder.b()
        }
    }
}
