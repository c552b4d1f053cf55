/*
 * Outcome passed to the callback: code 0 or -1, the received data and an error message.
 */
package uts.sdk.modules.ohyesTcp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeviceResult(
    @JsonNotNull
    var code: Number,
    var data: String? = null,
    var error: String? = null,
) : UTSObject() {
}
