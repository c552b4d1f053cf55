/*
 * Drives each plugin the way the uni-app host would and prints what every callback receives,
 * instead of asserting. startHost creates a set-up Activity and registers it with the UTS runtime.
 * awaitJs and awaitMain turn a callback-style UTS call into a returned value: they idle the main
 * Looper until the callback has stored its first argument. posterOptions and deviceOptions build
 * the option objects that the poster and TCP functions take, and tapTag does the system's part
 * when an NFC tag is tapped. run calls the five sections in a fixed order on the one Activity, and
 * each section prints under its own tag, such as [scan] or [nfc].
 */
package example

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.util.DataSource
import tcpdevice.DeviceServer
import uni.sfx.scan.HWScanModule
import uni.sfx.sqlite.SqliteModule
import uts.sdk.modules.dcPluginMedia.MediaRequest
import uts.sdk.modules.dcPluginMedia.MediaRequestJSONObject
import uts.sdk.modules.dcPluginMedia.MediaResponse
import uts.sdk.modules.dcPluginMedia.Poster
import uts.sdk.modules.dcPluginMedia.getMediaInfo
import uts.sdk.modules.dcPluginMedia.getVideoPosterByJs
import uts.sdk.modules.nlUtsNfc.addListenerByJs
import uts.sdk.modules.nlUtsNfc.isEnableNFCByJs
import uts.sdk.modules.nlUtsNfc.openNFCSettingsByJs
import uts.sdk.modules.nlUtsNfc.removeListenerByJs
import uts.sdk.modules.nlUtsNfc.startNFCByJs
import uts.sdk.modules.nlUtsNfc.stopNFCByJs
import uts.sdk.modules.ohyesTcp.DeviceOptionsJSONObject
import uts.sdk.modules.ohyesTcp.DeviceResult
import uts.sdk.modules.ohyesTcp.getDeviceImageByJs
import uts.sdk.modules.ohyesTcp.getDeviceInfoByJs
import uts.sdk.modules.ohyesTcp.setDeviceCropByJs

/** The host's Activity, created and handed to the UTS runtime as uni-app does at start. */
fun startHost(): Activity =
    Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.setUniActivity(it) }

/** Runs the main Looper, as the host does, until answer() gives something (10 s at most). */
fun <T> awaitMain(answer: () -> T?): T {
    // The deadline is wall-clock time, so a callback that never fires fails the run after 10 s
    // instead of hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling runs every message already posted to the main Looper, which is where the
        // callbacks are delivered. Without this step the loop would only ever see null.
        shadowOf(Looper.getMainLooper()).idle()
        // Null means "not yet", so a call whose real answer is null can only end in the timeout
        // below.
        answer()?.let { return it }
        // check throws IllegalStateException with this message once the deadline has passed.
        check(System.currentTimeMillis() < deadline) { "no answer within 10 s" }
        // The short sleep lets work on background threads make progress and post its result before
        // the next idle pass.
        Thread.sleep(10)
    }
}

/** Calls a UTS function with a JS callback and gives what the callback receives, which must come on the main thread. */
@Suppress("UNCHECKED_CAST")
fun <T> awaitJs(call: (UTSCallback) -> Unit): T {
    // The captured var is written by the callback and read by awaitMain's lambda. Because both run
    // on the test thread, no synchronisation is needed.
    var answer: Any? = null
    // Only the first argument of the callback is kept. A later call to the same callback would
    // overwrite it, but awaitMain returns on the first non-null value.
    call(UTSCallback { args ->
        check(Looper.myLooper() == Looper.getMainLooper()) { "callback off the main thread" }
        answer = args[0]
    })
    // The cast is unchecked, so a T that does not match the callback's argument fails with
    // ClassCastException where the caller uses the result, not here.
    return awaitMain { answer } as T
}

/** A decoded video frame, one solid colour. */
fun frame(width: Int, height: Int): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

/**
 * headers defaults to null, so only the HTTP case has to pass any.
 */
fun posterOptions(url: String, poster: Poster?, complete: UTSCallback, headers: UTSJSONObject? = null) =
    MediaRequestJSONObject().also { it.url = url; it.poster = poster; it.complete = complete; it.headers = headers }

/**
 * The host is always loopback, so the port is the only thing that tells which local server the
 * call reaches.
 */
fun deviceOptions(port: Int, data: String, resolve: UTSCallback) = DeviceOptionsJSONObject().also {
    it.serverHost = "127.0.0.1"
    it.serverPort = port
    it.data = data
    it.resolve = resolve
}

/** A tag tapped: the system fires the dispatch's PendingIntent with the tag's id and creates the Activity it names. */
fun tapTag(host: Activity, dispatch: PendingIntent, id: ByteArray): Activity {
    // The fill-in Intent adds EXTRA_ID to the Intent held by the PendingIntent. Robolectric
    // records the resulting start instead of creating the Activity.
    dispatch.send(host, 0, Intent().putExtra(NfcAdapter.EXTRA_ID, id))
    // nextStartedActivity takes the recorded start off the queue, so each tap has to be read
    // exactly once.
    val started = shadowOf(host.application).nextStartedActivity
    // The class is looked up by the name in the Intent's component, so the Activity named by the
    // dispatch is created, whatever that class is.
    val named = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
    // create() runs onCreate. For NFCActivity, the id 04 A1 B2 C3 becomes "04A1B2C3", goes to
    // NFCUtil.onNfc and then to every listener, and the Activity finishes.
    return Robolectric.buildActivity(named, started).create().get()
}

/** The start: does the uni-app host's part for each plugin and prints what each callback receives. */
@RunWith(RobolectricTestRunner::class)
class UniAppHost {
    /**
     * The property initialiser runs before run(), so every section shares this one Activity, which
     * is already registered with UTS.
     */
    private val activity = startHost()

    @Test
    fun run() {
        // The sections run in this order and print in this order. Each one sets up its own shadows
        // before it calls the plugin.
        scan()
        sqlite()
        poster()
        nfc()
        tcp()
    }

    private fun scan() {
        // The module reaches the Activity through the UniSDKInstance built here.
        val module = HWScanModule().apply { mUniSDKInstance = UniSDKInstance(activity) }
        module.scanCode(JSON.parseObject("""{"scanType":["EAN-13","Code-128"]}""")) { println("[scan] callback: $it") }
        // scanCode first asks for permissions, and the shadow records the request instead of
        // showing a dialog.
        val asked = shadowOf(activity).lastRequestedPermission
        println("[scan] permissions asked: ${asked.requestedPermissions.toList()}, request code ${asked.requestCode}")
        // The permissions are granted in the shadow app before the result is delivered, so the
        // module's own permission check agrees with the result it is given.
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        // IntArray(n) is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted.
        module.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // Started-for-result Intents are pulled until one carries the scanner action, so other
        // starts in between are skipped. If no scan was started, first() throws
        // NoSuchElementException.
        val scanner = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == ScanUtil.ACTION_SCAN }
        println("[scan] scanner started, request code ${scanner.requestCode}, types ${scanner.intent.getIntArrayExtra("scanTypes")?.toList()}")
        // The scanner's answer is sent back as a Parcelable HmsScan under SCAN_RESULT, with the
        // same request code the scanner was started with.
        module.onActivityResult(scanner.requestCode, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", HmsScan("6901234567892")))
    }

    private fun sqlite() {
        val module = SqliteModule().apply { mUniSDKInstance = UniSDKInstance(activity) }
        val ok = UniJSCallback { println("[sqlite] success: $it") }
        val fail = UniJSCallback { println("[sqlite] fail: $it") }
        // Opening creates or reopens orders.db. Every later call names the database by this same
        // string.
        module.openDatabase("orders", ok, fail)
        println("[sqlite] isOpenDatabase: ${module.isOpenDatabase("orders")}")
        // The blank third statement shows how the module treats whitespace-only SQL.
        // SqliteModuleTest shows that it adds no failure.
        module.executeSql("orders", JSONArray(listOf("CREATE TABLE item(id INTEGER, name TEXT, price REAL, data BLOB, note TEXT)",
            "INSERT INTO item VALUES(5, 'pen', 1.5, x'01FE03', NULL)", "  ")), ok, fail)
        // Between begin and rollback, the insert of row 6 is undone, so the select below shows
        // only row 5.
        module.transaction("orders", "begin", ok, fail)
        module.executeSql("orders", JSONArray(listOf("INSERT INTO item VALUES(6, 'ink', 2, NULL, NULL)")), ok, fail)
        module.transaction("orders", "rollback", ok, fail)
        module.selectSql("orders", "SELECT * FROM item", ok, fail)
        // Invalid SQL goes to fail, with a message from SQLite, rather than to ok.
        module.executeSql("orders", JSONArray(listOf("NOT SQL")), ok, fail)
        module.closeDatabase("orders", ok, fail)
        // The select after close shows what the module reports for a database that is no longer
        // open.
        module.selectSql("orders", "SELECT * FROM item", ok, fail)
    }

    private fun poster() {
        // show blocks on the complete callback and prints its code, file path and message.
        fun show(url: String, poster: Poster?, headers: UTSJSONObject? = null) {
            val response = awaitJs<MediaResponse> { getVideoPosterByJs(posterOptions(url, poster, it, headers)) }
            println("[poster] $url complete: {code:${response.code}, filePath:${response.filePath}, message:${response.message}}")
        }
        // The file need not exist. The shadow retriever answers by data source, so registering the
        // source is enough.
        val clip = "file://" + File(activity.filesDir, "clip.mp4").absolutePath
        val source = DataSource.toDataSource(activity, Uri.parse(clip))
        // The frame is registered at 1_000_000 µs, which is the time the Poster below asks for.
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, frame(64, 48))
        show(clip, Poster(1_000_000))
        // After an exception is registered for the same source, the second request shows whether
        // the poster saved by the first is served without opening the clip again.
        ShadowMediaMetadataRetriever.addException(source, IllegalStateException("clip.mp4 can no longer be opened"))
        show(clip, Poster(1_000_000))
        val broken = "file://" + File(activity.filesDir, "broken.mp4").absolutePath
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, Uri.parse(broken)), IllegalStateException("broken.mp4 is not a video"))
        show(broken, null)
        val http = "http://media.test/clip.mp4"
        // The headers are part of the data source key, so the request must pass exactly this
        // Referer for the frame to be found.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(http, mapOf("Referer" to "http://example.test")), 500_000, 32, 24, frame(32, 24))
        show(http, Poster(500_000, 32, 24), UTSJSONObject().also { it["Referer"] = "http://example.test" })
        val appFile = File(activity.filesDir, "static/clip.mp4").absolutePath
        // The relative path "static/clip.mp4" is registered under its absolute form in filesDir,
        // which is the path the plugin opens it by.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(activity, Uri.parse(appFile)), 0, frame(16, 12))
        show("static/clip.mp4", Poster(0))
        // An empty URL is rejected before anything is opened.
        show("", null)
        // This source has no headers, so it is a different key from the scaled-frame source above.
        // Only its duration is registered.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(http, mapOf()), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        // The MediaRequest complete lambda forwards the response to the UTS callback, so awaitJs
        // sees it like the other calls.
        val info = awaitJs<MediaResponse> { getMediaInfo(false, true, MediaRequest(http, complete = { response -> it(response) })) }
        println("[poster] getMediaInfo duration: ${info.duration}")
    }

    private fun nfc() {
        // The NFC feature flag, the hardware flag and the adapter state are all set, so
        // isEnableNFCByJs reports the fully available case.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity)).apply { setEnabled(true) }
        println("[nfc] isEnableNFCByJs: ${isEnableNFCByJs()}")
        openNFCSettingsByJs()
        // The settings Intent is taken off the queue here, so the tag's start read by tapTag is
        // the next one.
        println("[nfc] settings opened: ${shadowOf(activity).nextStartedActivity.action}")
        // The returned id is what removeListenerByJs takes back later.
        val id = addListenerByJs(UTSCallback { println("[nfc] listener: ${it[0]}") })
        println("[nfc] startNFCByJs: ${startNFCByJs()}")
        // adapter.intent is the PendingIntent that startNFCByJs passed to foreground dispatch.
        val tagActivity = tapTag(activity, adapter.intent, byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))
        println("[nfc] NFCActivity finished: ${tagActivity.isFinishing}")
        removeListenerByJs(id)
        println("[nfc] stopNFCByJs: ${stopNFCByJs()}")
    }

    private fun tcp() {
        // Port 0 lets the system pick a free port. use closes the server when the loop ends, even
        // on failure.
        DeviceServer(0).use { device ->
            val calls = listOf("info" to ::getDeviceInfoByJs, "crop" to ::setDeviceCropByJs, "info" to ::getDeviceInfoByJs, "image" to ::getDeviceImageByJs)
            for ((cmd, function) in calls) {
                // Only the crop command carries a rectangle. The other commands send just their
                // name.
                val data = if (cmd == "crop") """{"cmd":"crop","x":10,"y":20,"w":64,"h":48}""" else """{"cmd":"$cmd"}"""
                val result = awaitJs<DeviceResult> { function(deviceOptions(device.port, data, it)) }
                // The data is cut to 120 characters because the image reply is a long Base64
                // string.
                println("[tcp] $cmd resolve: {code:${result.code}, data:${result.data?.take(120)}, error:${result.error}}")
            }
        }
    }
}
