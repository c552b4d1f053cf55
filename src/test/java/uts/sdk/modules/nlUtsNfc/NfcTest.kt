/*
 * Checks the NFC functions against the shadow NfcAdapter: the status codes, opening settings, and
 * foreground dispatch that delivers tag ids to listeners until they are removed. nfc sets the
 * feature flag and hardware flag that the status depends on. tap plays a tag through the
 * dispatch's PendingIntent and checks that NFCActivity handled it and finished.
 */
package uts.sdk.modules.nlUtsNfc

import android.app.PendingIntent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings
import com.nuanliu.nfc.NFCActivity
import example.startHost
import example.tapTag
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    private val activity = startHost()

    /**
     * The package feature and the adapter hardware are set separately, so each missing one can be
     * tested on its own.
     */
    private fun nfc(feature: Boolean, hardware: Boolean = true) {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, feature)
        ShadowNfcAdapter.setNfcHardwareExists(hardware)
    }

    private fun adapter() = shadowOf(NfcAdapter.getDefaultAdapter(activity))

    private fun tap(pending: PendingIntent) {
        val tagActivity = tapTag(activity, pending, byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))
        assertEquals(NFCActivity::class.java.name, tagActivity.intent.component?.className)
        assertTrue(tagActivity.isFinishing)
    }

    @Test
    fun tagIdReachesEveryListenerUntilRemoved() {
        nfc(true)
        adapter().setEnabled(true)
        val heard = mutableListOf<String>()
        val first = addListenerByJs(UTSCallback { heard += "first " + it[0] })
        val second = addListenerByJs(UTSCallback { heard += "second " + it[0] })
        // Each add gets its own id.
        assertNotEquals(first, second)

        // 0 means dispatch was enabled on the host Activity.
        assertEquals(0, startNFCByJs())
        assertSame(activity, adapter().enabledActivity)
        val pending = adapter().intent
        // 10086 is the request code of the dispatch's PendingIntent.
        assertEquals(10086, shadowOf(pending).requestCode)
        tap(pending)
        // Listeners hear the tag in the order they were added. The bytes 04 A1 B2 C3 arrive as
        // "04A1B2C3".
        assertEquals(listOf("first 04A1B2C3", "second 04A1B2C3"), heard)

        removeListenerByJs(first)
        // After the first listener is removed, only the second hears this tap.
        tap(pending)
        removeListenerByJs(second)
        assertEquals(listOf("first 04A1B2C3", "second 04A1B2C3", "second 04A1B2C3"), heard)
        assertEquals(0, stopNFCByJs())
        // stop disables dispatch on the same Activity that start enabled it on.
        assertSame(activity, adapter().disabledActivity)
    }

    @Test
    fun statusTellsWhatIsMissingAndStartNeedsNfcOn() {
        nfc(false)
        // No NFC feature gives -1.
        assertEquals(-1, isEnableNFCByJs())
        nfc(true, hardware = false)
        // The feature without hardware gives 1.
        assertEquals(1, isEnableNFCByJs())
        nfc(true)
        adapter().setEnabled(false)
        assertEquals(2, isEnableNFCByJs())
        // With NFC switched off, start returns the same 2 and enables no dispatch.
        assertEquals(2, startNFCByJs())
        assertNull(adapter().enabledActivity)
        adapter().setEnabled(true)
        assertEquals(0, isEnableNFCByJs())
    }

    @Test
    fun settingsScreenIsOpened() {
        openNFCSettingsByJs()
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
