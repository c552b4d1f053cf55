/*
 * Typed TCP request: the host, the port, the payload text and the callback that receives the
 * DeviceResult.
 */
package uts.sdk.modules.ohyesTcp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeviceOptions(
    @JsonNotNull
    var serverHost: String,
    @JsonNotNull
    var serverPort: Number,
    @JsonNotNull
    var data: String,
    var resolve: (res: DeviceResult) -> Unit,
) : UTSObject() {
}
