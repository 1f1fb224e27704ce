/*
 * Collects the static helpers of a VPN client: conversions between org.json trees, Android Bundles
 * and streaming JsonReader/JsonWriter; a single-line JSON config file and SharedPreferences store;
 * proxy CONNECT payload templates and their expansion; and assorted file, network, font-metadata
 * and coroutine utilities. Config reads go getConfigPath → getConfigValue, and writes go through
 * setConfigValue, which reads the key back afterwards; defaultConfig is the fallback whenever the
 * file or a key is missing. getPrefValue and putPrefValue call each other, so every preference
 * write ends in a read-back. buildPayload assembles templates of bracketed placeholders, and
 * buildProxyRequest replaces such placeholders with config values, first decrypting hidden fields
 * through cryptData. Helpers that touch files, preferences or system services reach the Android
 * context through getApplication, so they need a running application process.
 */
package app.vpn.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import com.alvadex.sstp.MainActivity
import com.google.android.gms.internal.ads.Er
import com.google.android.gms.internal.play_billing.D_2
import com.google.android.gms.internal.play_billing.I_2
import com.google.android.gms.internal.play_billing.J_2
import com.google.android.gms.internal.play_billing.T_2
import coroutines.CompletedExceptionally
import coroutines.Undecided
import features.Feature
import features.FeatureKey
import features.Features
import logging.Logger
import metadata.MetadataTable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import scopes.CoroutineFrame
import sources.Source
import sources.SourceSpliterator
import app.main.Streams
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.NetworkInterface
import java.net.URLDecoder
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.regex.Pattern
import java.util.stream.Stream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

abstract class VpnUtils {
    abstract fun getListenerChain(chain: T_2): D_2?
    abstract fun getWaiterChain(chain: T_2): I_2?
    abstract fun setWaiterNext(waiter: I_2, next: I_2?)
    abstract fun setWaiterThread(waiter: I_2, t: Thread?)
    abstract fun swapListeners(trailer: T_2, expect: D_2?, update: D_2?): Boolean
    abstract fun swapValue(listenee: J_2, expect: Any?, update: Any?): Boolean
    abstract fun swapWaiters(listener: J_2, expect: I_2?, update: I_2?): Boolean

    companion object {
        /**
         * Wraps the source in a SourceSpliterator typed by `type`, then hands it to Streams to get
         * a java.util.stream.Stream; no elements are read until the stream is consumed.
         */
        @JvmStatic
        fun asStream(
            source: Source,
            type: Class<*>
        ): Stream<*> = Streams.stream(Streams.spliterator(SourceSpliterator(source, type)))

        /**
         * Concatenates the arguments in order with no separator. An empty argument list returns
         * the empty string.
         */
        @JvmStatic
        fun joinStrings(
            vararg strings: String
        ): String {
            var str = ""

            for (string in strings)
                str = str + string

            return str
        }

        /**
         * Copies a JSONObject into a Bundle key by key, recursing into nested objects. The Java
         * type of each value picks the put method. Arrays become typed Bundle arrays chosen by
         * their first non-null element. Unsupported values are logged and skipped rather than
         * failing the whole conversion. A null input returns null, not an empty Bundle.
         */
        @JvmStatic
        fun jsonToBundle(
            json: JSONObject?
        ): Bundle? {
            if (json == null)
                return null

            val bundle = Bundle()
            val keys = json.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                // opt returns null only when the key is absent. An explicit JSON null arrives as
                // JSONObject.NULL, which is not null, matches none of the type checks below and
                // ends in the "Unsupported type" warning.
                val obj = json.opt(key)

                if (obj == null)
                    continue

                // Only Boolean, Double, Int, Long and String are stored as scalars. Any other
                // Number subclass that org.json may hold falls through to the final warning
                // branch.
                if (obj is Boolean) {
                    bundle.putBoolean(key, obj)
                } else if (obj is Double) {
                    bundle.putDouble(key, obj)
                } else if (obj is Int) {
                    bundle.putInt(key, obj)
                } else if (obj is Long) {
                    bundle.putLong(key, obj)
                } else if (obj is String) {
                    bundle.putString(key, obj)
                } else if (obj is JSONArray) {
                    val array = obj
                    var i = 0

                    // An empty array is skipped silently, with no warning and no key in the
                    // Bundle.
                    if (array.length() == 0)
                        continue

                    val limit = array.length()
                    var element: Any? = null

                    // Finds the first non-null element. Its type alone decides the array type for
                    // all entries. For example, [null, 1, "x"] is treated as a number array
                    // because 1 is the first non-null element.
                    while (element == null && i < limit) {
                        if (! array.isNull(i))
                            element = array.opt(i)

                        ++ i
                    }

                    // Only reached when every element is JSON null; the key is then left out of
                    // the Bundle.
                    if (element == null) {
                        Logger.warn("Expected JSONArray with at least 1 non-null element for key:$key")
                        continue
                    }

                    // Builds a Bundle array of the full length. Null slots stay null. A slot that
                    // holds a non-object gets optJSONObject's null, and the recursive call turns
                    // that null into a null entry.
                    if (element is JSONObject) {
                        val bundleArray = kotlin.arrayOfNulls<Bundle>(limit)

                        for (j in 0 until limit) {
                            val value = if (array.isNull(j)) null
                            else jsonToBundle(array.optJSONObject(j))
                            bundleArray[j] = value
                        }

                        bundle.putParcelableArray(key, bundleArray)
                        continue
                    }

                    // optDouble yields NaN for entries that are null or not numeric. Continuing
                    // the example [null, 1, "x"], the stored array is [NaN, 1.0, NaN].
                    if (element is Number) {
                        val doubleArray = DoubleArray(array.length())

                        for (j in 0 until limit)
                            doubleArray[j] = array.optDouble(j)

                        bundle.putDoubleArray(key, doubleArray)
                        continue
                    }

                    // Null slots stay null. Other non-string entries are stored through optString,
                    // which turns them into their string form.
                    if (element is CharSequence) {
                        val stringArray = kotlin.arrayOfNulls<String>(limit)

                        for (j in 0 until limit) {
                            val value = if (array.isNull(j)) null
                            else array.optString(j)
                            stringArray[j] = value
                        }

                        bundle.putStringArray(key, stringArray)
                        continue
                    }

                    // optBoolean yields false for entries that are null or not boolean, so mixed
                    // arrays lose those values silently.
                    if (element is Boolean) {
                        val boolArray = BooleanArray(limit)

                        for (j in 0 until limit)
                            boolArray[j] = array.optBoolean(j)

                        bundle.putBooleanArray(key, boolArray)
                        continue
                    }

                    // Reached when the first non-null element is a nested JSONArray or another
                    // type not handled above; the key is skipped.
                    Logger.warn("JSONArray with unsupported type " +
                            element.javaClass.canonicalName + " for key:" + key)
                } else if (obj is JSONObject) {
                    // Nested objects recurse. The nested Bundle is built from this same method, so
                    // the same type rules and warnings apply at every depth.
                    bundle.putBundle(key, jsonToBundle(obj))
                } else {
                    Logger.warn("Unsupported type for key:$key")
                }
            }

            return bundle
        }

        /**
         * Appends every string of `array` to `list`, or to a new list when `list` is null, and
         * returns that same list. A caller-supplied list is therefore mutated in place. A null
         * array leaves the list unchanged.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonArrayToStrings(
            array: JSONArray?,
            list: ArrayList<String>?
        ): List<String> {
            var stringList = list

            if (stringList == null)
                stringList = ArrayList()

            if (array != null) {
                for (i in 0 until array.length())
                    stringList.add(array.getString(i))
            }

            return stringList
        }

        /**
         * Consumes one JSON array from the reader and returns its elements read as strings. The
         * reader must be positioned at the array's start; afterwards it sits just past the array's
         * end.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readStringList(reader: JsonReader): ArrayList<String> {
            val strings = ArrayList<String>()

            reader.beginArray()

            while (reader.hasNext())
                strings.add(reader.nextString())

            reader.endArray()
            return strings
        }

        /**
         * Streams one JSON array into a JSONArray. It calls readJsonObject for nested objects,
         * which in turn calls back here for nested arrays, so a whole subtree is consumed before
         * returning. The reader must sit at BEGIN_ARRAY on entry.
         */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun readJsonArray(reader: JsonReader): JSONArray {
            val array = JSONArray()

            reader.beginArray()

            while (reader.hasNext()) {
                val token = reader.peek()

                if (token == JsonToken.BEGIN_ARRAY) {
                    array.put(readJsonArray(reader))
                    continue
                }

                if (token == JsonToken.BEGIN_OBJECT) {
                    array.put(readJsonObject(reader))
                    continue
                }

                if (token == JsonToken.BOOLEAN) {
                    array.put(reader.nextBoolean())
                    continue
                }

                if (token == JsonToken.NUMBER) {
                    // Every number is read as a double, so integers change type. For example,
                    // [443] becomes a JSONArray holding 443.0, which jsonToBundle would then store
                    // as a Double.
                    array.put(reader.nextDouble())
                    continue
                }

                if (token == JsonToken.STRING) {
                    array.put(reader.nextString())
                    continue
                }

                // A NULL token also lands here, so input containing JSON null throws instead of
                // producing JSONObject.NULL.
                throw IllegalStateException("unexpected json token: $token")
            }

            reader.endArray()
            return array
        }

        /**
         * Returns the object stored under `key`, creating it when needed. getJSONObject throws
         * both when the key is missing and when its value is not an object. In both cases a new
         * empty object is stored, replacing any existing value: given {"a":5}, key "a" ends as {}
         * and that empty object is returned.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getOrCreateObject(
            key: String,
            src: JSONObject
        ): JSONObject {
            val obj: JSONObject?

            try {
                obj = src.getJSONObject(key)
            } catch (e: JSONException) {
                val newObj = JSONObject()
                src.put(key, newObj)
                return newObj
            }

            return obj
        }

        /**
         * Streams one JSON object into a JSONObject with the same token rules as readJsonArray.
         * Numbers become doubles, and a NULL token throws IllegalStateException. Duplicate names
         * keep the last value because put overwrites.
         */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun readJsonObject(reader: JsonReader): JSONObject {
            val obj = JSONObject()

            reader.beginObject()

            while (reader.hasNext()) {
                // The name must be consumed before peek, so that peek sees the value's token and
                // not NAME.
                val name = reader.nextName()
                val token = reader.peek()

                if (token == JsonToken.BEGIN_ARRAY) {
                    obj.put(name, readJsonArray(reader))
                    continue
                }

                if (token == JsonToken.BEGIN_OBJECT) {
                    obj.put(name, readJsonObject(reader))
                    continue
                }

                if (token == JsonToken.BOOLEAN) {
                    obj.put(name, reader.nextBoolean())
                    continue
                }

                if (token == JsonToken.NUMBER) {
                    obj.put(name, reader.nextDouble())
                    continue
                }

                if (token == JsonToken.STRING) {
                    obj.put(name, reader.nextString())
                    continue
                }

                throw IllegalStateException("unexpected json token: $token")
            }

            reader.endObject()
            return obj
        }

        /**
         * Writes a JSONArray through the streaming writer, recursing into nested arrays and
         * objects. Any JSONException, including one for JSONObject.NULL or another unsupported
         * element, is rethrown as IOException, so callers only handle IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeJsonArray(writer: JsonWriter, array: JSONArray) {
            try {
                writer.beginArray()

                for (i in 0 until array.length()) {
                    val value = array.get(i)

                    if (value is String)
                        writer.value(value)
                    else if (value is Number)
                        writer.value(value)
                    else if (value is Boolean)
                        writer.value(value)
                    else if (value is JSONObject)
                        writeJsonObject(writer, value)
                    else if (value is JSONArray)
                        writeJsonArray(writer, value)
                    else
                        throw JSONException("unable to write field: $value")
                }

                writer.endArray()
            } catch (e: JSONException) {
                throw IOException(e)
            }
        }

        /**
         * Object counterpart of writeJsonArray. Keys are written in the JSONObject's own iteration
         * order, and an unsupported value aborts the whole write with an IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeJsonObject(writer: JsonWriter, obj: JSONObject) {
            try {
                writer.beginObject()

                val keys = obj.keys()

                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = obj.get(key)

                    if (value is String) {
                        writer.name(key).value(value)
                        continue
                    }

                    if (value is Number) {
                        writer.name(key).value(value)
                        continue
                    }

                    if (value is Boolean) {
                        writer.name(key).value(value)
                        continue
                    }

                    if (value is JSONObject) {
                        // JsonWriter.name returns the same writer, so the nested object is written
                        // as this key's value.
                        writeJsonObject(writer.name(key), value)
                        continue
                    }

                    if (value is JSONArray) {
                        writeJsonArray(writer.name(key), value)
                        continue
                    }

                    throw JSONException("unable to write field: $value")
                }

                writer.endObject()
            } catch (e: JSONException) {
                throw IOException(e)
            }
        }

        /**
         * Serializes an Er through writeValue, which writes its `d` JSONObject. A null input, or
         * an IOException during writing, returns null; the IOException is logged.
         */
        @JvmStatic
        fun toJson(err: Er?): String? {
            if (err == null)
                return null

            val writer = StringWriter()

            try {
                val jsonWriter = JsonWriter(writer)
                writeValue(jsonWriter, err)
                // Closing the JsonWriter is needed to finish the document; the StringWriter's text
                // is read only after that.
                jsonWriter.close()
            } catch (e: IOException) {
                Logger.error("Error when writing JSON.", e)
                return null
            }

            return writer.toString()
        }

        /**
         * Follows optJSONObject through `fields` and returns the object reached, or null as soon
         * as a step is missing.
         */
        @JvmStatic
        fun getNestedObject(
            obj: JSONObject?,
            fields: Array<String>
        ): JSONObject? {
            var current = obj
            var i = 0

            // The loop stops before the last element, so only fields[0] to fields[size-2] are
            // followed. With ["a","b"] it returns obj.optJSONObject("a"); with zero or one field
            // it returns obj unchanged.
            while (i < fields.size - 1) {
                if (current == null)
                    return null

                current = current.optJSONObject(fields[i])
                i++
            }

            return current
        }

        /**
         * Writes an arbitrary value as JSON, recursing through Maps and Lists. Null and any type
         * not handled below are written as JSON null instead of throwing.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeValue(writer: JsonWriter, value: Any?) {
            if (value == null) {
                writer.nullValue()
                return
            }

            if (value is Number) {
                writer.value(value)
                return
            }

            if (value is Boolean) {
                writer.value(value)
                return
            }

            if (value is String) {
                writer.value(value)
                return
            }

            // Er values are written through their `d` JSONObject, so writeJsonObject's rules
            // apply, and a JSONException there arrives here as an IOException.
            if (value is Er) {
                writeJsonObject(writer, value.d)
                return
            }

            if (value is Map<*, *>) {
                writer.beginObject()

                val entries = value.entries.iterator()

                while (entries.hasNext()) {
                    val entry = entries.next()
                    val key = entry.key

                    // Entries whose key is not a String are skipped entirely, key and value, so
                    // the output object can have fewer members than the Map.
                    if (key is String)
                        writeValue(writer.name(key), entry.value)
                }

                writer.endObject()
                return
            }

            if (value is List<*>) {
                writer.beginArray()
                val elements = value.iterator()

                while (elements.hasNext())
                    writeValue(writer, elements.next())

                writer.endArray()
                return
            }

            // Fallback for any other type, for example a JSONObject passed in directly: it becomes
            // null rather than an error.
            writer.nullValue()
        }

        /**
         * Accepts radix values 2 to 36 inclusive; any other value throws IllegalArgumentException
         * naming the valid range.
         */
        @JvmStatic
        fun checkRadix(
            radix: Int
        ) {
            if (2 > radix || radix >= 37)
                throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(2, 36)}")
        }

        /**
         * Closes `closeable` with the same error handling as Kotlin's use block. Without a pending
         * `cause`, a failure from close propagates. With one, the close failure is attached to
         * `cause` as suppressed, so the original error is not hidden. A null closeable does
         * nothing.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?, cause: Throwable?) {
            if (closeable == null)
                return

            if (cause == null) {
                closeable.close()
                return
            }

            try {
                closeable.close()
            } catch (e: Throwable) {
                cause.addSuppressed(e)
            }
        }

        /**
         * Joins the segments as nested File children and appends ".sstp" to every segment after
         * the first. For example, ("/files", "default") gives "/files/default.sstp". An empty
         * argument list throws on paths[0].
         */
        @JvmStatic
        fun buildFilePath(
            vararg paths: String
        ): String {
            var file = File(paths[0])
            val last = paths.size

            for (i in 1 until last)
                file = File(file, paths[i] + ".sstp")

            return file.path
        }

        /**
         * Encrypts ('e') or decrypts ('d') with AES/CBC/PKCS5Padding. Encrypted output is a
         * 16-byte prefix followed by the ciphertext. Any other mode returns `data` unchanged.
         */
        @JvmStatic
        fun cryptData(
            data: ByteArray,
            mode: Char
        ): ByteArray {
            val appLabel = getApplication().applicationInfo.loadLabel(
                getApplication().packageManager
            ).toString()
            val buffer = ByteArray(16)
            val iv = IvParameterSpec(buffer)
            val key = SecretKeySpec(buffer, "AES")
            val digest = MessageDigest.getInstance("SHA-256")
            val utf8 = Charset.forName("UTF-8")
            val bytes = appLabel.toByteArray(utf8)
            digest.update(bytes)

            // Decryption reads the first 16 bytes as the prefix and treats the rest as the
            // ciphertext, which is the layout the 'e' branch writes.
            if (mode == 'd') {
                System.arraycopy(data, 0, buffer, 0, 16)
                val endPos = data.size
                // Ciphertext length is the total minus the 16-byte prefix; input shorter than 16
                // bytes gives a negative array size and throws.
                val startPos = endPos - 16
                val encrypted = ByteArray(startPos)
                System.arraycopy(data, 16, encrypted, 0, startPos)
                val temp = digest.digest()
                System.arraycopy(temp, 0, buffer, 0, 16)
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, key, iv)
                return cipher.doFinal(encrypted)
            }

            // Encryption fills buffer with random bytes and, after the cipher runs, copies buffer
            // ahead of the ciphertext. The output is 16 bytes longer than the cipher's result.
            if (mode == 'e') {
                val random = SecureRandom()
                random.nextBytes(buffer)
                val temp = digest.digest()
                System.arraycopy(temp, 0, buffer, 0, 16)
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, key, iv)
                val encrypted = cipher.doFinal(data)
                val output = ByteArray(encrypted.size + 16)
                System.arraycopy(buffer, 0, output, 0, 16)
                System.arraycopy(encrypted, 0, output, 16, encrypted.size)
                return output
            }

            return data
        }

        /**
         * Formats `msg` with `message` as its single format argument, for example "%s". Nothing is
         * formatted or logged unless the derived tag is loggable at DEBUG.
         */
        @JvmStatic
        fun logDebug(message: Any?, tag: String, msg: String) {
            val TAG = logTag(tag)

            if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG))
                android.util.Log.d(TAG, String.format(msg, message))
        }

        /**
         * Expands a payload template into request text. Config values are read first, hidden ones
         * are decrypted, then placeholders are replaced case-insensitively in a fixed order. Later
         * replacements expand placeholders that earlier ones introduce, so reordering them changes
         * the output.
         */
        @JvmStatic
        fun buildProxyRequest(
            request: String,
            httpProxy: Boolean
        ): String {
            val uri = ""
            val http_username = getConfigValue("", "http_username") as String
            val http_password = getConfigValue("", "http_password") as String
            val http_addr = getConfigValue("", "http_addr") as String
            // Numeric config values are turned into strings here, for example 8080 becomes "8080",
            // so every field can be used as replacement text.
            val http_port = getConfigValue(8080, "http_port").toString()
            val remote_addr = getConfigValue("", "remote_addr") as String
            val remote_port = getConfigValue("", "remote_port").toString()

            val field = arrayOf(
                http_username, http_password, http_addr, http_port, remote_addr,
                remote_port
            )

            // When show_http is false, the three HTTP proxy strings in the config are expected to
            // be Base64 of cryptData output. Each is decoded and decrypted before use. A value
            // that is not in that form throws here.
            if (! (getConfigValue(true, "show_http") as Boolean)) {
                field[0] = String(
                    cryptData(Base64.decode(field[0].toByteArray(Charset.forName("UTF-8")),
                        Base64.NO_WRAP), 'd'), Charsets.UTF_8
                )
                field[1] = String(
                    cryptData(Base64.decode(field[1].toByteArray(Charset.forName("UTF-8")),
                        Base64.NO_WRAP), 'd'), Charsets.UTF_8
                )
                field[2] = String(
                    cryptData(Base64.decode(field[2].toByteArray(Charset.forName("UTF-8")),
                        Base64.NO_WRAP), 'd'), Charsets.UTF_8
                )
            }

            // Only the remote address is hidden by show_remote; the remote port is always used as
            // stored.
            if (! (getConfigValue(true, "show_remote") as Boolean)) {
                field[4] = String(
                    cryptData(Base64.decode(field[4].toByteArray(Charset.forName("UTF-8")),
                        Base64.NO_WRAP), 'd'), Charsets.UTF_8
                )
            }

            var payload = request
            val request_line = "CONNECT[sp][request_uri][sp]HTTP/1.1[crlf][crlf]"

            // [request_line] is expanded first because its text contains [request_uri], [sp] and
            // [crlf], which are only replaced further down.
            payload = payload.replace("[request_line]", request_line, true)
            var authority: String

            // In HTTP proxy mode the request target is just the authority; otherwise a userinfo@
            // part comes before it.
            if (httpProxy)
                authority = "[authority]"
            else
                authority = "[userinfo]@[authority]"

            payload = payload.replace("[request_uri]", authority, true)

            // Userinfo is left empty unless both username and password are non-empty. `or`
            // evaluates both sides, which has no side effect here.
            val userinfo = if (TextUtils.equals(field[0], "") or TextUtils.equals(field[1], ""))
                uri else "[http_username][c][http_password]"

            payload = payload.replace("[userinfo]", userinfo, true)
            // [authority] becomes "[host][c][port]" only when both HTTP proxy address and port are
            // set. Those placeholders are then filled from the remote fields. For example, remote
            // "h":"443" with httpProxy true turns the default payload into "CONNECT h:443
            // HTTP/1.1\r\nHost: h:443\r\nSSTPVERSION: 1.0\r\n\r\n".
            val auth = if (TextUtils.equals(field[2], "") or TextUtils.equals(field[3],
                    ""))
                uri else "[host][c][port]"

            payload = payload.replace("[authority]", auth, true)
            payload = payload.replace("[http_username]", field[0], true)
            payload = payload.replace("[http_password]", field[1], true)
            payload = payload.replace("[http_host]", field[2], true)
            payload = payload.replace("[http_port]", field[3], true)
            payload = payload.replace("[host]", field[4], true)
            payload = payload.replace("[port]", field[5], true)

            // These shorthands expand into [host_port] and [protocol], so they must run before
            // those two placeholders are replaced.
            payload = payload.replace("[netdata]", "CONNECT [host_port] [protocol]", true)
            payload = payload.replace("[net_data]", "CONNECT [host_port] [protocol]", true)
            payload = payload.replace("[raw]", "CONNECT [host_port] [protocol]", true)
            payload = payload.replace("[real_raw]", "CONNECT [host_port] [protocol][crlf][crlf]", true)

            // Builds a Basic Proxy-Authorization header from "username:password" encoded as
            // ISO-8859-1, then Base64. The header still holds [c] and [sp], which the later
            // replacements turn into ":" and " ".
            val data = field[0] + ":" + field[1]
            val ascii = Charset.forName("ISO_8859_1")
            val encode = Base64.encode(data.toByteArray(ascii), Base64.NO_WRAP)
            val header = "Proxy-Authorization[c][sp]Basic[sp]" + String(encode, Charsets.UTF_8)
            payload = payload.replace("[auth]", header, true)
            payload = payload.replace("[ip_port]", field[4] + ":" + field[5], true)
            payload = payload.replace("[ip]", field[4], true)
            payload = payload.replace("[protocol]", "HTTP/1.1", true)
            payload = payload.replace("[ua]", "Mozilla/4.0 (compatible; MSIE 5.5; Win32)", true)
            payload = payload.replace("[host_port]", field[4] + ":" + field[5], true)
            payload = payload.replace("[host:port]", field[4] + ":" + field[5], true)
            payload = payload.replace("[hostport]", field[4] + ":" + field[5], true)
            // Character placeholders come last so that every earlier expansion, such as [real_raw]
            // and the auth header, has had its [crlf], [sp] and [c] filled in.
            payload = payload.replace("[crlf]", "\r\n", true)
            payload = payload.replace("[lfcr]", "\n\r", true)
            payload = payload.replace("[lf]", "\n", true)
            payload = payload.replace("[cr]", "\r", true)
            payload = payload.replace("[ff]", "\u000C", true)
            payload = payload.replace("[sp]", " ", true)
            payload = payload.replace("[c]", ":", true)
            payload = payload.replace("[eol]", "\r\n", true)
            // Turns literal backslash escapes typed into a template into real control characters.
            payload = payload.replace("\\r", "\r", true)
            payload = payload.replace("\\n", "\n", true)
            payload = payload.replace("\\r\\n", "\r\n", true)
            payload = payload.replace("\\n\\r", "\n\r", true)

            return payload
        }

        /**
         * Builds a fresh JSONObject with every default setting on each call, so callers may modify
         * the result. getConfigValue, readConfigArray and getPrefValue fall back to it.
         * "socks_addr" is put twice with the same value, and the later put replaces the earlier
         * one.
         */
        @JvmStatic
        fun defaultConfig(
        ): JSONObject = JSONObject()
                .put("start", false)
                .put("pro", false)
                .put("debug_log", true)
                .put("remote_addr", "")
                .put("remote_port", 443)
                .put("remote_username", "")
                .put("remote_password", "")
                .put("proxy_type", 0)
                .put("socks_addr", "")
                .put("http_addr", "")
                .put("http_port", 8080)
                .put("proxy_authorization", false)
                .put("http_username", "")
                .put("http_password", "")
                .put("custom_payload", false)
                .put("detect_ipv4", false)
                .put("payload", "CONNECT [request_uri] HTTP/1.1[crlf]Host: [host][c][port][crlf]SSTPVERSION: 1.0[crlf][crlf]")
                .put("socks_type", 1)
                .put("socks_addr", "")
                .put("socks_port", 1080)
                .put("authentication", false)
                .put("socks_username", "")
                .put("socks_password", "")
                .put("dns_type", 0)
                .put("domain_name", "")
                .put("primary_dns", "")
                .put("secondary_dns", "")
                .put("connect_timeout", 900000)
                .put("blocking", true)
                .put("socket_option_timeout", 900000)
                .put("handshake_timeout", 500000)
                .put("ssl_version", "Auto")
                .put("custom_certificate", false)
                .put("certificate_file", "Find")
                .put("pkcs12_file", "Find")
                .put("sni", "")
                .put("alpn", "h2 http/1.1")
                .put("npn", "spdy/3.1")
                .put("session_tickets", true)
                .put("certificate", 0)
                .put("mtu", 1500)
                .put("custom_dns", true)
                .put("server_dns_ipv4", false)
                .put("server_dns_ipv6", false)
                .put("dns_ipv4", "8.8.8.8 8.8.4.4")
                .put("dns_ipv6", "2620:fe::fe 2620:fe::9")
                .put("ipv4", true)
                .put("ipv6", false)
                .put("mru", 1500)
                .put("lcp_timeout", 60000)
                .put("lcp_tries", 10)
                .put("authentication_timeout", 600000)
                .put("ipcp_timeout", 60000)
                .put("ipcp_tries", 10)
                .put("ipv6cp_timeout", 60000)
                .put("ipv6cp_tries", 10)
                .put("ppp_request_timeout", 70000)
                .put("ppp_request_tries", 10)
                .put("ppp_echo_timeout", 60000)
                .put("ppp_echo_tries", 10)
                .put("sstp_negotiation_timeout", 70000)
                .put("sstp_negotiation_tries", 10)
                .put("sstp_echo_timeout", 60000)
                .put("sstp_echo_tries", 10)
                .put("inputstream_buffer_size", 16384)
                .put("outputstream_buffer_size", 16384)
                .put("auto_reconnect", true)
                .put("traffic_statistics", true)
                .put("reconnect_timeout", 5000)
                .put("reconnect_tries", 10)
                .put("pap", false)
                .put("mschapv2", true)
                .put("verify_hostname", false)
                .put("check_validity", false)
                .put("test", false)
                .put("deny", JSONArray().put("package:com.alvadex.sstp"))
                .put("allow", JSONArray().put("package:"))
                .put("dark", true)
                .put("show_remote", true)
                .put("show_socks", true)
                .put("show_http", true)
                .put("show_payload", true)
                .put("show_sni", true)
                .put("lock_proxy_type", false)
                .put("show_dns", true)
                .put("show_logs", true)
                .put("exported", false)
                .put("allow_root", true)
                .put("system_apps", false)
                .put("wakelock", false)
                .put("hwid_lock", "")
                .put("notes", "")
                .put("expiry", "indeterminate")
                .put("custom_ipv4_route", false)
                .put("custom_ipv6_route", false)
                .put("allow_ipv4_lan", false)
                .put("allow_ipv6_lan", false)
                .put("include_ipv4", "0.0.0.0/0")
                .put("exclude_ipv4", "10.0.0.0/8 172.16.0.0/12 192.168.0.0/16")
                .put("include_ipv6", "::/0")
                .put("exclude_ipv6", "fc00::/7")
                .put("build", 96)
                .put("ip", "")
                .put("port", 443)
                .put("username", "vpn")
                .put("password", "vpn")
                .put("theme", android.R.style.Theme_Material_NoActionBar)

        /**
         * Logs `exc` with `message` at ERROR, but only when the derived tag is loggable at that
         * level.
         */
        @JvmStatic
        fun logError(tag: String, message: String, exc: Exception) {
            val TAG = logTag(tag)

            if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR))
                android.util.Log.e(TAG, message, exc)
        }

        /**
         * Path of the active config file: the app's files directory joined with the "config_name"
         * preference through buildFilePath, so the file name always ends in ".sstp".
         */
        @JvmStatic
        fun getConfigPath(): String {
            return buildFilePath(getApplication().filesDir.absolutePath, getPrefValue("default",
                "config_name") as String)
        }

        /**
         * Returns the config file's value for `key`. A missing file is first created with the
         * defaults. A key absent from an existing file is first stored with `defaultValue` and
         * then read again. Values come straight from org.json, so an int arrives as Integer and
         * the caller casts.
         */
        @JvmStatic
        fun getConfigValue(
            defaultValue: Any,
            key: String
        ): Any {
            val config = File(getConfigPath())
            var line: String?

            if (! config.exists()) {
                // The new file holds defaultConfig as a single line of JSON. The method then falls
                // through to return the default's value for `key`.
                if (config.createNewFile()) {
                    val stream = FileOutputStream(config)
                    stream.use {
                        val json = JSONObject(defaultConfig().toString())
                        val data = json.toString().toByteArray(Charsets.UTF_8)
                        stream.write(data)
                        stream.flush()
                    }
                }
            } else {
                val stream = FileReader(config)
                val reader = BufferedReader(stream)

                reader.use {
                    val value: Any

                    // Only the first line is parsed. This works because both this method and
                    // setConfigValue write the config as one JSONObject.toString() line.
                    line = reader.readLine()

                    if (line == null)
                        // An empty file answers from defaultConfig, which throws JSONException if
                        // `key` is not one of the defaults.
                        return defaultConfig().get(key)

                    val json = JSONObject(line!!)

                    // setConfigValue writes the key, and the recursive call then finds it.
                    // Recursion depth is normally one extra call.
                    if (! json.has(key)) {
                        setConfigValue(defaultValue, key)
                        return getConfigValue(defaultValue, key)
                    }

                    value = json.get(key)

                    return value
                }
            }

            // Reached after creating the file or when creation fails; a key absent from the
            // defaults throws JSONException here.
            return defaultConfig().get(key)
        }

        /**
         * Obtains the Application without a Context by calling the hidden
         * ActivityThread.currentApplication and then AppGlobals.getInitialApplication through
         * reflection. Any reflection failure, or a null result that fails the cast, moves on to
         * the next attempt. If both fail, a RuntimeException is thrown.
         */
        @JvmStatic
        fun getApplication(): Application {
            try {
                return Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null) as Application
            } catch (ignore: Exception) {
            }

            try {
                return Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication").invoke(null) as Application
            } catch (ignore: Exception) {
            }

            throw RuntimeException("Failed to get application instance")
        }

        /**
         * Returns the first non-loopback IPv4 address over all network interfaces. It returns
         * "offline" when no active network is connected, and "" when none is found or any
         * exception occurs.
         */
        @JvmStatic
        fun getLocalIp(): String {
            return try {
                if (! isNetworkConnected())
                    return "offline"

                val list = Collections.list(NetworkInterface.getNetworkInterfaces())

                for (intf in list) {
                    val addrs = Collections.list(intf.inetAddresses)

                    for (addr in addrs) {
                        if (! addr.isLoopbackAddress) {
                            val sAddr = addr.hostAddress

                            if (sAddr != null) {
                                // A textual address without ':' is treated as IPv4, so IPv6
                                // addresses are skipped.
                                val isIPv4 = sAddr.indexOf(':', 0) < 0

                                if (isIPv4)
                                    return sAddr
                            }
                        }
                    }
                }

                return ""
            } catch (exc: Exception) {
                return ""
            }
        }

        /**
         * Reads the whole config file as UTF-8 and returns the array stored under `key`. Any
         * failure, such as a missing file, bad JSON, or a missing or non-array key, falls back to
         * defaultConfig. That fallback throws if the defaults have no array under `key`; only
         * "deny" and "allow" are arrays there.
         */
        @JvmStatic
        fun readConfigArray(key: String): JSONArray {
            try {
                val config = File(getConfigPath())
                val stream = FileInputStream(config)
                val json: JSONObject

                stream.use { input ->
                    val reader = BufferedReader(InputStreamReader(input,
                        Charsets.UTF_8), 8192)

                    json = JSONObject(reader.use { it.readText() })
                    return json.getJSONArray(key)
                }
            } catch (ignore: Exception) {
            }

            return defaultConfig().getJSONArray(key)
        }

        /**
         * Reads `key` from the SharedPreferences file named after the package. If it is absent, a
         * value is stored through putPrefValue first, and the stored value is returned.
         */
        @JvmStatic
        fun getPrefValue(defaultValue: Any, key: String): Any {
            val json = defaultConfig()
            val keys = json.keys()
            val name = getApplication().packageName
            val pref = getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

            if (pref.contains(key)) {
                val prefs = pref.all
                val entries = prefs.entries

                for (entry in entries) {
                    // The entry is found by scanning all preferences and matching the key. Int,
                    // Boolean, String and Long values return through these branches; any other
                    // stored type falls through to the final lookup.
                    if (entry.value is Int) {
                        if (key.equals(entry.key))
                            return pref.all.getValue(key) as Int
                    } else if (entry.value is Boolean) {
                        if (key.equals(entry.key))
                            return pref.all.getValue(key) as Boolean
                    } else if (entry.value is String) {
                        if (key.equals(entry.key))
                            return pref.all.getValue(key) as String
                    } else if (entry.value is Long) {
                        if (key.equals(entry.key))
                            return pref.all.getValue(key) as Long
                    }
                }
            } else {
                // Each default key causes one putPrefValue write under `key`. The write uses the
                // default's own value when the names match and `defaultValue` otherwise, and the
                // last write is the one that stays. For a key not among the defaults, every write
                // stores `defaultValue`.
                while (keys.hasNext()) {
                    val prefKey = keys.next()

                    if (key.equals(prefKey)) {
                        val objectValue = json.get(prefKey)
                        putPrefValue(objectValue, key)
                    } else {
                        putPrefValue(defaultValue, key)
                    }
                }
            }

            // getValue throws if nothing was stored, for example when putPrefValue received a type
            // it does not write, such as Double.
            return pref.all.getValue(key)!!
        }

        /**
         * Prefixes the tag with "TRuntime.". Before Android 8.0, log tags are limited to 23
         * characters, so the result is cut there. A 17-character tag such as "ConnectionManager"
         * keeps only its first 14 characters.
         */
        @JvmStatic
        fun logTag(tag: String): String {
            val sdk = Build.VERSION.SDK_INT

            if (sdk < Build.VERSION_CODES.O) {
                val limit = 23
                val name = "TRuntime.$tag"
                return if (name.length > limit) name.substring(0, limit) else name
            }

            return "TRuntime.$tag"
        }

        /**
         * Returns `file` if no file exists at that path; otherwise it returns the first free name
         * in the sequence "name (1).ext", "name (2).ext", and so on. If an Error is thrown while
         * searching, the original file is returned.
         */
        @JvmStatic
        fun uniqueFile(file: File): File {
            var next = file

            try {
                while (next.exists()) {
                    val name = next.name
                    // Splits at the last dot. A name with no dot keeps the whole name as prefix,
                    // with an empty postfix.
                    var prefix = name.substringBeforeLast(".")
                    val postfix = name.substring(prefix.length)
                    var index: String

                    // Matches an existing " (n)." counter before the extension. For "a (1).txt"
                    // the prefix is cut back to "a" and the index becomes 2, giving "a (2).txt". A
                    // name without a counter gets " (1)".
                    val pattern = Pattern.compile("( \\(\\d+\\))\\.")
                    val matcher = pattern.matcher(name)

                    if (matcher.find()) {
                        prefix = prefix.substring(0, matcher.start(0))
                        val matchedGroup = matcher.group(0)
                        index = matchedGroup.substring(matchedGroup.indexOf("(") + 1,
                            matchedGroup.lastIndexOf(")"))
                        val newIndex = index.toInt() + 1
                        index = newIndex.toString()
                    } else {
                        index = "1"
                    }

                    next = File(next.parent + "/" + prefix + " (" + index + ")" + postfix)
                }

                return next
            } catch (e: Error) {
                e.printStackTrace()
            }

            return file
        }

        /**
         * Builds one of several CONNECT template variants, selected by `mode`. The text keeps its
         * bracketed placeholders. Only the optional Proxy-Authorization value is computed here,
         * from the configured proxy credentials.
         */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun buildPayload(
            mode: Int
        ): String {
            val field = arrayOf(
                "[crlf]", "[lf]", "[cr]", "[ff]", "[sp]", "[eol]", "[request_line]",
                "[scheme]", "[host]", "[port]", "[http_version]", "[request_uri]", "[userinfo]",
                "[uri_host]", "[header]", "[method]", "[c]", "[authority]", "[string]"
            )
            val header = StringBuilder()
            // Expanding "[userinfo]" alone yields "username:password" after [c] is replaced. When
            // either credential is empty it yields "".
            val authorization = buildProxyRequest("[userinfo]", false)
            var result = ""

            // The header is added only when credentials exist and proxy_authorization is true. It
            // ends with [crlf], so it forms its own line before the closing blank line.
            if (authorization != "" && (getConfigValue(false, "proxy_authorization") as
                        Boolean)) {
                header.append("Proxy-Authorization[c][sp]Basic[sp]")
                val ascii = Charset.forName("ISO_8859_1")
                val encode = Base64.encode(authorization.toByteArray(ascii), Base64.NO_WRAP)
                header.append(String(encode, Charsets.UTF_8))
                header.append("[crlf]")
            }

            // Base request: "CONNECT[sp][request_uri][sp]HTTP/1.1[crlf]", then the optional
            // header, then a final [crlf]. Without a header, the text ends in "[crlf][crlf]".
            val payload = "CONNECT" + field[4] + field[11] + field[4] +
                    "HTTP/1.1" + field[0] + header + field[0]
            val host = StringBuilder(field[13])
            // The builder gives "[scheme]://[uri_host]/". URLDecoder.decode below undoes any
            // percent-encoding the builder applied to the brackets.
            val uri = Uri.Builder()
            uri.scheme(field[7])
                .authority(host.toString())
                .appendPath("")
                .build()
            // pad1 is a second request placed before or after the CONNECT: "[method] <uri>
            // [http_version][crlf][host][c][port] [http_version][header][crlf]", with [sp] used
            // for spaces.
            val pad1 = StringBuilder(field[15] + field[4] + URLDecoder.decode(
                uri.toString(),
                "UTF-8"
            ) + field[4] + field[10] + field[0] + field[8] +
                    field[16] + field[9] + field[4] + field[10] + field[14] + field[0])
            // pad2 is "[http_version][crlf][crlf][method][sp]<uri>[sp]". It is inserted just
            // before "HTTP/1.1" to split the CONNECT line into two requests.
            val pad2 = StringBuilder(field[10] + field[0] + field[0] + field[15] +
                    field[4] + URLDecoder.decode(uri.toString(), "UTF-8") + field[4])
            val content = StringBuilder(payload)
            // Position of the last "[crlf][crlf]", where "[header]" is inserted to make the
            // combined variant. `host` is reset to "[header]" right after, and that is the text
            // inserted.
            val index = content.lastIndexOf(field[0] + field[0])
            host.replace(0, host.length, field[14])
            val combinedPayload = StringBuilder(payload)
                .insert(index, host.toString())
                .toString()
            val version = content.lastIndexOf("HTTP/1.1")
            val outOfBandPayload = StringBuilder(payload).insert(version, pad2)
            val actual = outOfBandPayload.lastIndexOf(field[0] + field[0])
            val actualOutOfBandPayload = StringBuilder(outOfBandPayload)
                .insert(actual, host.toString())

            // Modes 0 to 7 choose between plain, combined (with [header]), prefixed or suffixed
            // with pad1, and split by pad2. Modes -3 and -1 both return pad1 alone. Mode -2 joins
            // pad1 and the payload with [string]. Any other mode returns "".
            when (mode) {
                -3 -> result = pad1.toString()
                -2 -> result = pad1.toString() + field[18] + payload
                -1 -> result = pad1.toString()
                0 -> result = payload
                1 -> result = combinedPayload
                2 -> result = pad1.toString() + payload
                3 -> result = pad1.toString() + combinedPayload
                4 -> result = outOfBandPayload.toString()
                5 -> result = actualOutOfBandPayload.toString()
                6 -> result = payload + pad1
                7 -> result = combinedPayload + pad1
            }

            // Only clears the local builder; the returned string is unaffected.
            host.delete(0, host.length)

            return result
        }

        /**
         * Returns true when at least one FeatureKey whose name equals `featureName` is supported
         * by either the framework or the runtime. A name that matches no key throws
         * RuntimeException instead of returning false.
         */
        @JvmStatic
        fun isFeatureEnabled(featureName: String): Boolean {
            // reading this field initializes the Features class first
            Features.DEFAULT
            val all = Collections.unmodifiableSet(FeatureKey.ALL) as Collection<Feature>
            val filtered = HashSet<Feature>()

            for (feature in all) {
                if ((feature as FeatureKey).name == featureName)
                    filtered.add(feature)
            }

            if (filtered.isEmpty())
                throw RuntimeException("Unknown feature $featureName")

            // Several keys may share a name; the first supported one decides, and false is
            // returned only if none is supported.
            for (feature in filtered) {
                val key = feature as FeatureKey

                if (! key.isFrameworkSupported() && ! key.isRuntimeSupported())
                    continue

                return true
            }

            return false
        }

        /**
         * Looks for the app's VPN service class among running services. Mode 0 reports whether it
         * is found at all. Mode -1 reports whether that service is in the foreground. Mode 1
         * checks the first running app process instead. Any other mode, or no matching service,
         * gives false.
         */
        @JvmStatic
        fun isServiceRunning(mode: Int): Boolean {
            val activityManager = getApplication().getSystemService(Context.ACTIVITY_SERVICE) as
                    ActivityManager
            val services = activityManager.getRunningServices(Int.MAX_VALUE)

            entry@ for (service in services) {
                if (TextUtils.equals("com.alvadex.sstp.MainVpnService", service.service.className)) {
                    when (mode) {
                        0 -> return true
                        1 -> {
                            // Only the first process in the list is checked. It must be this
                            // package and have foreground importance. An empty list moves on to
                            // the next service entry.
                            val processes = activityManager.runningAppProcesses.iterator()

                            if (! processes.hasNext())
                                continue@entry

                            val process = processes.next() ?: return false
                            val name = getApplication().packageName

                            if (process.importance !=
                                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                                name != process.processName) {
                                return false
                            }

                            return true
                        }
                        -1 -> return service.foreground
                        else -> continue@entry
                    }
                }
            }

            return false
        }

        /**
         * Uses the active NetworkInfo: false when there is none, otherwise its connected state.
         */
        @JvmStatic
        fun isNetworkConnected(): Boolean {
            val cm = getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val net = cm.activeNetworkInfo

            if (net != null)
                return net.isConnected

            return false
        }

        /**
         * Stores one row under `key` in a Java-serialized map of maps in the app-private "data"
         * directory. It copies the first row's IP and Port into the "ip" and "port" preferences,
         * then asks the main activity to refresh if one is available.
         */
        @JvmStatic
        fun saveCsvEntry(
            key: String,
            csv_data: LinkedHashMap<String, String>
        ) {
            val dir = getApplication().getDir("data", Context.MODE_PRIVATE)
            val csv_file = File(dir, "csv")
            val csv_storage = LinkedHashMap<String, LinkedHashMap<String, String>>()

            // a new file starts from an empty map, then the row is saved into it
            if (!csv_file.exists()) {
                if (csv_file.createNewFile()) {
                    val csv_writer = ObjectOutputStream(FileOutputStream(csv_file))

                    csv_writer.use {
                        it.writeObject(csv_storage)
                        it.flush()
                    }
                }
            }

            // The whole map is read, changed and written back, so concurrent calls can overwrite
            // each other's rows.
            if (csv_file.exists()) {
                val csv_stream = FileInputStream(csv_file)
                val csv_input = csv_stream.use { input ->
                    ObjectInputStream(input).use {
                        val stored = it.readObject() as LinkedHashMap<String, LinkedHashMap<String,
                                String>>

                        if (it.available() == 0)
                            it.close()

                        stored
                    }
                }

                // A new key goes to the end. An existing key is replaced in place, because
                // LinkedHashMap keeps a key's original insertion position.
                csv_input[key] = csv_data

                for ((i, csv_entry_key) in csv_input.keys.withIndex()) {
                    val csv_entry = csv_input[csv_entry_key]

                    // Only the first entry in insertion order feeds the preferences. Its "IP" and
                    // "Port" values must exist, and the port must parse as an Int, otherwise the
                    // cast or toInt throws before the file is rewritten.
                    if (i == 0 && csv_entry != null) {
                        putPrefValue(csv_entry["IP"] as String, "ip")
                        putPrefValue((csv_entry["Port"] as String).toInt(), "port")
                    }
                }

                // Rewrites the file from the start with the updated map.
                val csv_writer = ObjectOutputStream(FileOutputStream(csv_file))

                csv_writer.use {
                    it.writeObject(csv_input)
                    it.flush()
                }
            }

            // Refreshing is skipped when MainActivity.ma yields no activity; the data is already
            // saved by then.
            val activity = MainActivity.ma.get() ?: return

            activity.refresh(null, 4)
        }

        // shifts both letters into the regional indicator symbol range
        @JvmStatic
        fun countryFlag(data: String): String {
            // Uses the first two UTF-16 chars. A string shorter than two chars throws inside the
            // try, and the input is returned unchanged after the stack trace is printed.
            try {
                val first = (Character.codePointAt(data.toCharArray(), 0) - -127397)
                val second = (Character.codePointAt(data.toCharArray(), 1) - -127397)

                return String(Character.toChars(first)) + String(Character.toChars(second))
            } catch (exc: Exception) {
                exc.printStackTrace()
            }

            return data
        }

        /**
         * Locates a metadata table inside a mapped font-style file. It scans a big-endian table
         * directory for one tag, follows that table's own entry list to a second tag, and returns
         * a MetadataTable positioned on the data there. Any layout that does not match throws
         * IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(
            buffer: MappedByteBuffer
        ): MetadataTable {
            // Works on a duplicate, so the caller's buffer keeps its position; the duplicate
            // starts out big-endian and the order is set explicitly anyway.
            val fc = buffer.duplicate()
            fc.order(ByteOrder.BIG_ENDIAN)
            fc.position(fc.position() + 4)
            // Skips a 4-byte field, then reads an unsigned 16-bit table count. More than 100
            // tables is rejected as malformed.
            val count = (fc.short.toInt() and 0xFFFF)

            if (count > 100)
                throw IOException("Cannot read metadata.")

            fc.position(fc.position() + 6)
            var metaOffset: Long = -1L

            // Each directory record is 16 bytes: tag, 4 skipped bytes, unsigned 32-bit offset, 4
            // skipped bytes. The loop stops at the first matching tag.
            for (i in 0 until count) {
                val tag = fc.int

                fc.position(fc.position() + 4)
                val offset = (fc.int.toLong() and 4294967295L)

                fc.position(fc.position() + 4)
                if (1835365473 == tag) {
                    metaOffset = offset
                    break
                }
            }

            if (metaOffset != -1L) {
                // Same as position(metaOffset). The 12 bytes skipped next are followed by an
                // unsigned 32-bit count of 12-byte entries: tag, offset relative to metaOffset,
                // and one ignored int.
                fc.position(fc.position() + (metaOffset - fc.position()).toInt())
                fc.position(fc.position() + 12)
                val n = (fc.int.toLong() and 4294967295L)

                for (i in 0 until n) {
                    val tag = fc.int
                    val offset = (fc.int.toLong() and 4294967295L)

                    fc.int
                    if (1164798569 == tag || 1701669481 == tag) {
                        fc.position((metaOffset + offset).toInt())
                        val buf = MetadataTable()
                        // From here the data is little-endian. The int at the current position is
                        // a forward offset to the root: dataOffset = position + that int.
                        fc.order(ByteOrder.LITTLE_ENDIAN)
                        val dataOffset: Int = fc.getInt(fc.position()) + fc.position()
                        buf.buffer = fc
                        buf.start = dataOffset
                        // The int stored at dataOffset is subtracted to find a second offset, and
                        // the short there becomes count. The returned table keeps the
                        // little-endian duplicate as its buffer.
                        buf.offset = dataOffset - fc.getInt(dataOffset)
                        buf.count = buf.buffer.getShort(buf.offset)
                        return buf
                    }
                }
            }

            throw IOException("Cannot read metadata.")
        }

        /**
         * Writes `key` = `value` into the config file. A missing file is created from the defaults
         * plus this key; an existing file is read whole, updated and rewritten. Any exception is
         * printed and swallowed, and the key is then read back through getConfigValue, whose
         * result is discarded.
         */
        @JvmStatic
        fun setConfigValue(
            value: Any,
            key: String
        ) {
            try {
                val config = File(getConfigPath())
                var line: String?

                if (! config.exists()) {
                    // If createNewFile returns false, nothing is written on this call.
                    if (config.createNewFile()) {
                        val stream = FileOutputStream(config)

                        stream.use {
                            val json = JSONObject(defaultConfig().toString())

                            json.put(key, value)

                            val data = json.toString().toByteArray(Charsets.UTF_8)

                            stream.write(data)
                            stream.flush()
                        }
                    }
                } else {
                    val builder = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(FileInputStream(config)))

                    reader.use {
                        // Lines are joined without separators; this is harmless because the file
                        // holds one JSON line.
                        while ((reader.readLine().also { line = it }) != null) {
                            builder.append(line)
                        }
                    }

                    val data = builder.toString()
                    val json = JSONObject(data)

                    if (! json.has(key))
                        json.put(key, value)

                    // put overwrites any existing value, so the key always ends up holding
                    // `value`.
                    json.put(key, value)
                    // PrintWriter truncates the file, and the JSON is written back as a single
                    // line, which keeps the first-line read in getConfigValue valid.
                    val writer = PrintWriter(config)

                    writer.use {
                        it.print(json.toString())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            getConfigValue(value, key)
        }

        /**
         * Stores `objectValue` in the package-named SharedPreferences, then returns getPrefValue's
         * read-back. A JSONArray is stored as its JSON text, and Long, Int, String and Boolean use
         * their typed putters.
         */
        @JvmStatic
        fun putPrefValue(
            objectValue: Any,
            key: String
        ): Any {
            val name = getApplication().packageName
            val pref = getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // read-back below already sees the new value.
            if (objectValue is JSONArray) {
                val editor = pref.edit()
                editor.putString(key, objectValue.toString())
                editor.apply()
            } else if (objectValue is Long) {
                val editor = pref.edit()
                editor.putLong(key, objectValue)
                editor.apply()
            } else if (objectValue is Int) {
                val editor = pref.edit()
                editor.putInt(key, objectValue)
                editor.apply()
            } else if (objectValue is String) {
                val editor = pref.edit()
                editor.putString(key, objectValue)
                editor.apply()
            } else if (objectValue is Boolean) {
                val editor = pref.edit()
                editor.putBoolean(key, objectValue)
                editor.apply()
            }

            // Any other type, such as Double, is not written. The read-back then sees the key
            // absent and enters getPrefValue's default-filling branch.
            return getPrefValue(objectValue, key)
        }

        /**
         * Runs `ownCode` directly on the calling thread, with `value` as the first argument and
         * `receiver` as the second, then settles the result through `receiver`. It returns either
         * a plain result or COROUTINE_SUSPENDED.
         */
        @JvmStatic
        @Throws(Throwable::class)
        fun runUndispatched(receiver: CoroutineFrame, value: CoroutineFrame, ownCode: (CoroutineFrame, CoroutineFrame) -> Any?): Any? {
            var result: Any?

            try {
                // A throw from the block is not rethrown at once. It is wrapped in
                // CompletedExceptionally so that it goes through tryResume like any other result.
                result = ownCode.invoke(value, receiver)
            } catch (e: Throwable) {
                result = CompletedExceptionally(e, false)
            }

            // A suspended block is returned as is; `receiver` is not touched, because the block
            // will resume it later.
            if (result === COROUTINE_SUSPENDED)
                return COROUTINE_SUSPENDED

            // tryResume decides the outcome. UNDECIDED is reported as suspension, a
            // CompletedExceptionally rethrows its cause, and any other state is unwrapped through
            // Undecided.result.
            val state = receiver.tryResume(result)

            if (state === Undecided.UNDECIDED)
                return COROUTINE_SUSPENDED

            if (state is CompletedExceptionally)
                throw state.cause

            return Undecided.result(state)
        }
    }
}
