/*
 * Adapts a Kotlin string callback to NFCDataListener, passing an empty string when onNfc receives
 * null.
 */
package uts.sdk.modules.nlUtsNfc

import com.nuanliu.nfc.NFCDataListener

class StartNFCDataListener(listener: (newVal: String) -> Unit) : NFCDataListener() {
    var nfcListener: (newVal: String) -> Unit

    init {
        this.nfcListener = listener
    }

    override fun onNfc(newVal: String?) {
        nfcListener(newVal ?: "")
    }
}
