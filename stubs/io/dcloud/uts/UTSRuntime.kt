// Stand-in for the UTS runtime of the uni-app host: only the members that the UTS modules call,
// plus setUniActivity, by which the host hands in its Activity (and so the application context).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

annotation class JsonNotNull

open class UTSObject

open class UTSError : Exception()

/** A JSON object from JavaScript; the host puts its values in with set. */
open class UTSJSONObject {
    private val values = Map<String, Any?>()

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun toMap(): Map<String, Any?> = Map<String, Any?>().also { it.putAll(values) }
}

/** A JavaScript function handed to a UTS module; fnJS is the module's own slot for a wrapper. */
open class UTSCallback(private val function: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?) = function(args)
}

/** The JavaScript Map: a Kotlin map with forEach(value, key, map). */
class Map<K, V> : LinkedHashMap<K, V>() {
    fun forEach(callback: (value: V, key: K, map: Map<K, V>) -> Unit) {
        for ((key, value) in entries.toList()) callback(value, key, this)
    }
}

object UTSNumber {
    fun from(value: Number): Number = value
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

/** As JavaScript's parseInt: the leading integer of the text, NaN when there is none. */
fun parseInt(string: String?): Number {
    val digits = Regex("^\\s*([+-]?\\d+)").find(string ?: "")?.groupValues?.get(1) ?: return Double.NaN
    return digits.toIntOrNull() ?: digits.toDouble()
}

/** As JavaScript's String.replace with a string pattern: the first occurrence only. */
fun String.replace(searchValue: String, replaceValue: String): String = replaceFirst(searchValue, replaceValue)

/** As JavaScript's String(value): a whole number prints without a fraction. */
fun Any?.toString_number_nullable(): String =
    if (this is Number && toDouble() % 1.0 == 0.0) toLong().toString() else toString()

class UTSDispatcher(private val main: Boolean) {
    fun async(task: (Any?) -> Unit, param: Any?) {
        if (main) Handler(Looper.getMainLooper()).post { task(param) } else io.execute { task(param) }
    }

    private companion object {
        val io = Executors.newCachedThreadPool { runnable -> Thread(runnable, "uts-io").apply { isDaemon = true } }
    }
}

object UTSAndroid {
    private var activity: Activity? = null

    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext

    /** "main" posts to the main Looper; any other name ("io") runs on a background thread. */
    fun getDispatcher(name: String?): UTSDispatcher = UTSDispatcher(name == "main")

    /** An app-relative path resolves under the app's files; an absolute path stays as it is. */
    fun convert2AbsFullPath(path: String): String =
        if (path.startsWith("/")) path else File(getAppContext()?.filesDir, path).absolutePath

    fun getFileProviderUri(file: File): Uri = Uri.fromFile(file)
}
