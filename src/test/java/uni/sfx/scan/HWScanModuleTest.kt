/*
 * Checks the scan module's flow through the Activity: asking for permissions, starting the
 * scanner, and turning the scanner's result into the JS callback's answer. Each test builds a
 * fresh module over the host Activity and collects every callback argument in answers.
 * startedScans drains the shadow's queue of started-for-result Intents, so each call sees only the
 * scans started since the previous call. Request code 10862 marks the permission request and 10861
 * the scan.
 */
package uni.sfx.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.alibaba.fastjson.JSON
import com.huawei.hms.ml.scan.HmsScan
import example.startHost
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HWScanModuleTest {
    private val activity = startHost()
    /**
     * The module reaches the Activity through this UniSDKInstance. The last test replaces it with
     * one built on an application context.
     */
    private val module = HWScanModule().apply { mUniSDKInstance = UniSDKInstance(activity) }
    private val answers = mutableListOf<Any?>()
    private val callback = UniJSCallback { answers += it }

    private fun scan(options: String) = module.scanCode(JSON.parseObject(options), callback)

    /** The scans started since the last call; the permission dialogs started beside them are passed over. */
    private fun startedScans(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .filter { it.requestCode == HWScanModule.SCAN_REQUEST_CODE }.map { it.intent }.toList()

    /**
     * single() fails when no scan, or more than one scan, was started since the last check.
     */
    private fun startedScan(): Intent = startedScans().single()

    /**
     * Every answer has this shape: code, message and result. A missing result is null.
     */
    private fun answer(code: Int, message: String?, result: String? = null) =
        mapOf("code" to code, "message" to message, "result" to result)

    @Test
    fun permissionThenScanThenDecodedText() {
        scan("""{"scanType":["EAN-13","Code-128"]}""")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(10862, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions)
        // While permission is still pending, no scanner has been started.
        assertEquals(listOf<Intent>(), startedScans())

        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        module.onRequestPermissionsResult(10862, asked.requestedPermissions, intArrayOf(0, 0))
        val types = intArrayOf(HmsScan.QRCODE_SCAN_TYPE, HmsScan.EAN13_SCAN_TYPE, HmsScan.CODE128_SCAN_TYPE)
        // QR code always comes first, followed by the requested types in order. So
        // ["EAN-13","Code-128"] gives QRCODE, EAN13, CODE128.
        assertArrayEquals(types, startedScan().getIntArrayExtra("scanTypes"))

        module.onActivityResult(10861, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", HmsScan("6901234567892")))
        assertEquals(listOf(answer(0, null, "6901234567892")), answers)
    }

    @Test
    fun grantedCameraScansAtOnceAndCancelOrKitErrorReachTheCallback() {
        // With both permissions already granted, scanCode skips the request and starts the scanner
        // at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        scan("{}")
        // An empty option object still yields QR code alone.
        assertArrayEquals(intArrayOf(HmsScan.QRCODE_SCAN_TYPE), startedScan().getIntArrayExtra("scanTypes"))
        // A cancel arrives with no Intent and becomes code -1 with the cancel message.
        module.onActivityResult(10861, Activity.RESULT_CANCELED, null)
        scan("""{"scanType":[]}""")
        startedScan()
        // A kit error arrives as SCAN_RESULT_CODE. Its number becomes both the code and the
        // bracketed part of the message.
        module.onActivityResult(10861, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT_CODE", 3))
        assertEquals(listOf(answer(-1, "已取消"), answer(3, "扫码插件错误 [3]")), answers)
    }

    @Test
    fun onlyFromCameraTurnsPhotoModeOffAndAsksForTheCameraAlone() {
        scan("""{"scanType":["QRCode"],"onlyFromCamera":true}""")
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // With onlyFromCamera, the image-reading permission is not asked for.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked)
        module.onRequestPermissionsResult(10862, asked, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial ends the call with code -1 and starts no scanner.
        assertEquals(listOf<Intent>(), startedScans())
        assertEquals(listOf(answer(-1, "权限被拒绝")), answers)

        shadowOf(activity.application).grantPermissions(*asked)
        scan("""{"scanType":["QRCode"],"onlyFromCamera":true}""")
        // The default of true means that reading false proves the module set photoMode off.
        assertFalse(startedScan().getBooleanExtra("photoMode", true))
    }

    @Test
    fun withoutAnActivityTheCallbackGetsASystemError() {
        // An application context is not an Activity, so the module cannot ask for permissions or
        // start the scanner.
        module.mUniSDKInstance = UniSDKInstance(activity.applicationContext)
        scan("""{"scanType":[]}""")
        assertEquals(listOf(answer(-1, "系统异常")), answers)
    }
}
