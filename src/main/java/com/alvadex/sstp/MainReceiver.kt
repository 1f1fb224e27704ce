/*
 * Handles the app's broadcasts and, when run on a worker thread, downloads public VPN server
 * lists. onReceive dispatches on the intent action. A closed system dialog updates a shared flag,
 * and loss of the network while "start" is saved sends RECONNECT to MainVpnService. Shutdown and
 * reboot store the "start" extra, while REFRESH, BUY and UPDATE drive MainActivity or launch work
 * on MainVpnService's shared scope. An UPDATE with reload_servers starts a fresh receiver holding
 * the same context and intent on a Thread. Its run() parses either an HTML table feed (url 1),
 * saved as a per-page JSON file, or a CSV feed over a raw socket (url 0), stored entry by entry
 * through VpnUtils.saveCsvEntry.
 */
package com.alvadex.sstp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.util.Base64
import android.service.quicksettings.TileService
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup as HtmlParser
import app.vpn.util.VpnUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Serves both as the registered receiver and, through Runnable, as the body of the background
 * fetch; run() reads only lastContext and lastIntent, so both must be set before the thread
 * starts.
 */
class MainReceiver: BroadcastReceiver(), Runnable, Serializable {
       
  /**
   * Overwritten on each onReceive; the fetch copy gets them assigned right after construction.
   */
  @JvmField var lastContext: Context? = null
  @JvmField var lastIntent: Intent? = null

  override fun onReceive(context: Context?, intent: Intent?)
  {
    lastContext = context
    lastIntent = intent
       
    val action = intent?.action
    
    // The flag becomes true only when a reason extra is present and VpnUtils.isServiceRunning(-1)
    // is false; every other close-dialogs broadcast clears it.
    if (intent != null && TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    {
      val reason = intent.getStringExtra("reason")      
      systemDialogFlag.set((reason != null
      && !VpnUtils.isServiceRunning(-1)))
      
      return
    }
    
    else if (intent != null
    && TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION))
    {
      // A reconnect is requested only when the network is down while the saved "start" is true;
      // the cast expects that preference to hold a Boolean.
      if (!VpnUtils.isNetworkConnected() && VpnUtils.getPrefValue(false, "start") as Boolean)
      {
        val mainVpn = Intent(context, MainVpnService::class.java)
        
        context?.startService(mainVpn.setAction("RECONNECT"))
      }
      
      return
    }
    
    else if (intent != null
    && (TextUtils.equals(action, Intent.ACTION_SHUTDOWN)
    || TextUtils.equals(action, Intent.ACTION_REBOOT)))
    {
      // A missing "start" extra falls back to false, so a bare shutdown or reboot broadcast clears
      // the preference.
      val newStart = intent.getBooleanExtra("start", false)

      VpnUtils.putPrefValue(newStart, "start")
      
      return
    }
    
    else if (intent != null && TextUtils.equals(action, "REFRESH"))
    {
      // Recreation happens only when the broadcast arrived with an activity context; with an
      // application context this branch does nothing.
      val activity = lastContext

      if (activity is MainActivity) activity.recreate()
      
      return
    }
    
    else if (intent != null && TextUtils.equals(action, "BUY"))
    {
      // The job is stored in MainVpnService.consentJob and runs on the shared scope rather than on
      // the broadcast thread.
      MainVpnService.consentJob = MainVpnService.sharedScope.launch {
        app.main.ProductListLoader().load()
      }
      
      return
    }
    
    else if (intent != null && TextUtils.equals(action, "UPDATE"))
    {      
      // the fetch reads its own copy: a later broadcast must not change the intent it works from
      val thread = Thread(MainReceiver().also { it.lastContext = context; it.lastIntent = intent })
      // The branches below test extras in a fixed order, so an intent carrying several is handled
      // only by the first match; with a non-activity context none of them runs and the thread is
      // never started.
      val activity = lastContext
      
      if (activity is MainActivity && intent.hasExtra("reload_servers"))
      {
        val reloadServers = intent.getBooleanExtra("reload_servers", false)

        if (reloadServers)
        {
          // Runs the copy's run() so the network fetch stays off the thread that delivered the
          // broadcast.
          thread.start()
        }
      }
      
      else if (activity is MainActivity && intent.hasExtra("consent"))
      {
        val consent = intent.getBooleanExtra("consent", false)

        // A granted consent needs no action here; only a refusal is reported to the activity.
        if (!consent)
        {
          activity.updateUi(null, -12)
        }
      }
      
      else if (activity is MainActivity && intent.hasExtra("start"))
      {
        val newStart = intent.getBooleanExtra("start", false)

        VpnUtils.putPrefValue(newStart, "start")
                    
        // TileService.requestListeningState exists only from API level N, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
          val context = activity.applicationContext
          val componentName = ComponentName(context, MainTileService::class.java)

          TileService.requestListeningState(activity, componentName)
        }
        
        activity.updateUi(null, 3)
      }
      
      else if (activity is MainActivity && intent.hasExtra("LOG"))
      {
        val log = intent.getStringExtra("LOG")

        if (log != null)
        {
          activity.updateUi(log, -2)
          
          // A "Reconnecting" line turns "start" on if it was off, and a "Failed to" line turns it
          // off; when both texts appear, the first test wins.
          if (log.contains("Reconnecting"))
          {
            val start = VpnUtils.getPrefValue(false, "start") as Boolean

            if (!start)
            {
              VpnUtils.putPrefValue(true, "start")
              
              activity.updateUi(null, 3)
            }
          }

          else if (log.contains("Failed to"))
          {
            VpnUtils.putPrefValue(false, "start")
            
            activity.updateUi(null, 3)
          }
        }
      }
      
      else if (activity is MainActivity)
      {
        activity.updateUi(null, 3)
      }
      
      return
    }

    else
    return
  }
  
  override fun peekService(myContext: Context?, service: Intent?): IBinder {
    return super.peekService(myContext, service)
  }

  override fun run() {
    // Fetches the server list from the selected feed
    try {      
      // The !! throws when there is no intent, and the outer catch then absorbs the exception.
      val reloadServers = lastIntent?.getBooleanExtra("reload_servers", false)!!
      
      // Skip if the server refresh flag has not been set
      if (!reloadServers)
      return
    
      val urlFeed = lastIntent?.getIntExtra("url", 0)
      val sni = VpnUtils.getConfigValue("", "sni") as String
      val showSNI = VpnUtils.getConfigValue(true, "show_sni") as Boolean
      var host: String
      // With show_sni off and a stored sni, the value is Base64-decoded and passed through
      // VpnUtils.cryptData in mode 'd'; otherwise the raw setting, possibly empty, is used.
      var hostHeader = if (!showSNI && sni != "")
      {
        val decoded = Base64.decode(sni.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val decrypted = String(VpnUtils.cryptData(decoded, 'd'), Charsets.UTF_8)

        decrypted
      }

      else sni
      
      if (urlFeed == 1)
      {
        // The page extra defaults to 1 and appears in both the request URL and the output file
        // name, so page 2 writes servers2.json.
        val byte = lastIntent?.getByteExtra("page", 1.toByte())
        val page = byte.toString()
        val server_address = "ipspeed.info"
        val server_url = "https://$server_address/freevpn_sstp.php?language=en&page="+page
        val url = URL(server_url)
        val urlConnection: HttpURLConnection = url.openConnection() as HttpURLConnection

        // Redirects are not followed, so a 3xx reply fails the 200 check below and ends the fetch.
        urlConnection.instanceFollowRedirects = false
        host = urlConnection.url.host
        urlConnection.setRequestProperty("Host", host)

        if (hostHeader == "")
          {
          hostHeader = host
        }

        urlConnection.setRequestProperty("X-Online-Host", hostHeader)
      
        // Skip if response code is NOT 200
        if (urlConnection.responseCode != 200) return
        
        val reader = BufferedReader(
          InputStreamReader(urlConnection.inputStream, Charsets.UTF_8), 8 * 1024
        )
        
        reader.use { r ->
          val document = HtmlParser.parse(r.readText())
          // Takes the cells of table rows whose fourth cell exists but fifth does not, so each
          // matching row contributes exactly four cells.
          val elements = document.select("tr:has(> td:eq(3)):not(:has(> td:eq(4))) > td")
          val texts = ArrayList<String>()

          for (element in elements)
          {
            texts.add(element.ownText())
          }

          val servers = JSONArray()
          val result = JSONObject()

          // Every server takes four cells; the first one keeps only the text after its first "."
          val rows = texts.chunked(4).map { chunk ->
            for (cellIndex in chunk.indices)
            {
              val text = chunk[cellIndex]

              if (cellIndex == 0)
              {
                servers.put(text.substring(text.indexOf(".") + 1, text.length).trim())
              }

              else servers.put(text)
            }
          }

          // Regroups the flat array by four, in the same order as the chunks, so groups[rowIndex]
          // matches the chunk of that index.
          val groups = splitIntoGroups(servers)
          var count = 0

          for (rowIndex in 0 until rows.size)
          {
            val group = groups[rowIndex]
            val groupText = group.toString()

            // Keep only rows that carry a ping ("ms") and a time (":")
            if (groupText.contains("ms") && groupText.contains(":"))
            {
              // Kept rows get consecutive keys "0", "1" and so on, so rows that are skipped leave
              // no gaps in the keys.
              result.put(count.toString(), group)
              count++
            }
          }

          val file = File(VpnUtils.getApplication().getDir("data", Context.MODE_PRIVATE), "servers" + page + ".json")

          // The old file is deleted and the writer opens without append, so each fetch replaces
          // that page's earlier list.
          if (file.exists())
          {
            file.delete()
          }

          FileWriter(file, false).use { writer ->
            writer.write(result.toString())
            writer.flush()
          }
        }

        (lastContext as MainActivity).updateUi(null, -11)
        
        return
      }       

      // Any feed number other than 0 or 1 ends the fetch here.
      if (urlFeed != 0) return

      // Try vpngate.net for server list
      val socket = Socket("www.vpngate.net", 80, true)

      // With no configured host header, the socket's resolved host name is sent instead.
      if (hostHeader == "") hostHeader = socket.getInetAddress().getHostName()
      
      var out = PrintWriter(socket.getOutputStream())
      val page = "/api/iphone/"

      out.println("GET $page HTTP/1.0" + "\r\n")
      out.println("Host: $hostHeader" + "\r\n")
      out.println("\r\n")
      out.flush()
      socket.setKeepAlive(true)
      // A timeout of 0 means reads block until the server closes the connection; HTTP/1.0 lets
      // readText return at that point with headers and body together.
      socket.setSoTimeout(0)
      
      val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
      var response = reader.use { r -> r.readText()}
      
      // Cut out the part from the "*vpn_servers" header up to the last "*"
      response = response.substring(response.indexOf("*vpn_servers"), response.lastIndexOf("*"))
      
      // Split the content into lines
      var linesAry = response.split("\r\n").toMutableList()
        
      // Split the headers
      var headerAry: MutableList<String> = linesAry[1].split(",").toMutableList()
      
      // One map is reused for every line, so each saveCsvEntry call receives the same object,
      // holding the current line's values.
      val csvMap: LinkedHashMap<String, String> = LinkedHashMap()
      
      // After the cut, element 0 is the "*vpn_servers" marker and element 1 the header row; the
      // last element, the piece before the final "*", is dropped.
      linesAry = linesAry.subList(2, linesAry.size - 1)
      
      val lineCount = linesAry.size
      
      for (index in 0..lineCount - 1)
      {
        var itemAry: MutableList<String> = linesAry[index].split(",").toMutableList()
        
        // Handle OpenVPN_ConfigData_Base64 value
        var base64 = String(
          Base64.decode(itemAry[itemAry.size - 1], Base64.NO_WRAP), Charsets.UTF_8
        )
        
        // Keep only the port of the first "address port" match
        val patternString = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?) [0-9]+"
        val pattern: Pattern = Pattern.compile(patternString)
        val matcher: Matcher = pattern.matcher(base64)
        
        // Without a match, the last column keeps the whole decoded text instead of a port.
        if (matcher.find())
        {
          val extracted = matcher.group()

          base64 = extracted.substring(extracted.indexOf(" ") + 1)
          itemAry[itemAry.size - 1] = base64
        }

        // Set up key value for the items in hash
        for (index in 0..headerAry.size - 1)
        {
          // The last header is renamed "Port" so the extracted port is stored under that key; a
          // line with fewer fields than headers throws, and the outer catch ends the whole fetch.
          headerAry[headerAry.size - 1] = "Port"
          csvMap[headerAry[index]] = itemAry[index]
        }
        
        linesAry[index] = itemAry.toString()

        try
        {
          // Entries are keyed by the outer line index; a JSONException skips only that entry and
          // the loop continues.
          VpnUtils.saveCsvEntry(index.toString(), csvMap)
        }

        catch (e: JSONException)
        {
          e.printStackTrace()
        }
      }
    }

    catch (e:Exception)
    {
      // Network, parsing and cast failures in either feed all end the fetch here.
      e.printStackTrace()

      // Render the stack trace into a string
      val sw = StringWriter()
      val pw = PrintWriter(sw)
      e.printStackTrace(pw)
    }
  }

  companion object{
    /**
     * Starts as true; each close-system-dialogs broadcast overwrites it, and AtomicBoolean lets
     * other threads read it.
     */
    @JvmField val systemDialogFlag: AtomicBoolean = AtomicBoolean(true)  

    // Splits the array into consecutive groups of four entries
    @JvmStatic
    @Throws(JSONException::class)
    fun splitIntoGroups(inputJSON: JSONArray): ArrayList<JSONArray>
    {
      val result = ArrayList<JSONArray>()

      for (groupIndex in 0 until inputJSON.length() step 4) {
        val group: JSONArray = JSONArray()

        // For 10 entries, groups start at 0, 4 and 8, and the last group is capped at the array
        // length, giving sizes 4, 4 and 2; an empty array gives an empty list.
        val groupEnd = minOf(groupIndex + 4, inputJSON.length())
        for (i in groupIndex until groupEnd) {
          group.put(inputJSON.get(i))
        }
        result.add(group)
      }

      return result
    }
  }
}
