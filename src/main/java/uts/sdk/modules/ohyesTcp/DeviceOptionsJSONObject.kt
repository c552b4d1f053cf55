/*
 * Holds the same request fields filled from a JS object, with the callback as a UTSCallback. The
 * ByJs functions copy these into DeviceOptions.
 */
package uts.sdk.modules.ohyesTcp

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DeviceOptionsJSONObject : UTSJSONObject() {
    lateinit var serverHost: String
    lateinit var serverPort: Number
    lateinit var data: String
    lateinit var resolve: UTSCallback
}
