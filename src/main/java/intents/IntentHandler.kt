package intents

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import app.fonts.FontTask
import app.vpn.util.VpnUtils
import com.alvadex.sstp.MainActivity
import org.json.JSONObject
import java.io.File

object IntentHandler {
    /**
     * Imports a .sstp config opened (VIEW) or shared (SEND) with the app: its text is saved in the files folder
     * under a name no other config has, and it becomes the selected config. Other intents are left alone.
     */
    @JvmStatic
    fun handle(activity: MainActivity, intent: Intent?) {
        // A VIEW without data or a SEND without a stream gives null, and the intent is ignored.
        val uri: Uri = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            @Suppress("DEPRECATION")
            Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?
            else -> null
        } ?: return
        val name = displayName(activity, uri)
        // A name from the query or path that lacks .sstp is skipped without any message.
        if (name == null || !name.endsWith(".sstp")) return
        try {
            // Content that is not UTF-8 JSON throws and is reported below, and then no file is
            // written.
            val text = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            // one line: getConfigValue reads only the first line of a config
            val json = JSONObject(text).toString()
            // File(name).name keeps only the last path part, so a name with slashes still lands in
            // filesDir.
            val file = VpnUtils.uniqueFile(File(activity.filesDir, File(name).name))
            // RenameFile saves the name uniqueFile gives, so it runs before the file exists
            FontTask.RenameFile(file).run()
            file.writeText(json)
            VpnUtils.putPrefValue(true, "config")
            activity.updateUi("Imported " + file.name, 0)
            activity.showConfigs()
        } catch (e: Exception) {
            activity.updateUi("Cannot import $name: ${e.message}", 0)
        }
    }

    private fun displayName(activity: MainActivity, uri: Uri): String? {
        if (uri.scheme == "content") {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        }
        return uri.lastPathSegment
    }
}
