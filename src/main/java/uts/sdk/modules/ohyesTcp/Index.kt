/*
 * Runs the three TCP device requests off the main thread. Each entry hands the blocking TCPClient
 * call to the io dispatcher, wraps its code, data and error into a DeviceResult, then posts
 * resolve back on the main dispatcher. The ByJs variants rebuild DeviceOptions from the JSON
 * options and forward the result to the JS resolve callback.
 */
package uts.sdk.modules.ohyesTcp

import io.dcloud.uts.UTSAndroid

public val getDeviceInfo = fun (options: DeviceOptions) {
    UTSAndroid.getDispatcher("io").async(fun(_: Any?){
        // serverPort is a Number and is truncated to Int here. Connection and read errors come
        // back as a result with code -1 rather than as an exception.
        val result: TCPClientResult = TCPClient.getDeviceInfo(options.serverHost, options.serverPort.toInt(), options.data);
        val deviceResult = DeviceResult(result.code, result.data, result.error)
        // This hops back to the main dispatcher so resolve never runs on the io thread.
        UTSAndroid.getDispatcher("main").async(fun(_: Any?){
            options.resolve(deviceResult)
        }, null)
    }, null)
}

public val getDeviceImage = fun (options: DeviceOptions) {
    UTSAndroid.getDispatcher("io").async(fun(_: Any?){
        val result: TCPClientResult = TCPClient.getDeviceImage(options.serverHost, options.serverPort.toInt(), options.data);
        val deviceResult = DeviceResult(result.code, result.data, result.error)
        UTSAndroid.getDispatcher("main").async(fun(_: Any?){
            options.resolve(deviceResult)
        }, null)
    }, null)
}

public val setDeviceCrop = fun (options: DeviceOptions) {
    UTSAndroid.getDispatcher("io").async(fun(_: Any?){
        val result: TCPClientResult = TCPClient.setDeviceCrop(options.serverHost, options.serverPort.toInt(), options.data);
        val deviceResult = DeviceResult(result.code, result.data, result.error)
        UTSAndroid.getDispatcher("main").async(fun(_: Any?){
            options.resolve(deviceResult)
        }, null)
    }, null)
}

fun getDeviceInfoByJs(options: DeviceOptionsJSONObject) {
    getDeviceInfo(DeviceOptions(options.serverHost, options.serverPort, options.data, fun(res: DeviceResult) {
        options.resolve.invoke(res);
    }));
}

fun getDeviceImageByJs(options: DeviceOptionsJSONObject) {
    getDeviceImage(DeviceOptions(options.serverHost, options.serverPort, options.data, fun(res: DeviceResult) {
        options.resolve.invoke(res);
    }));
}

fun setDeviceCropByJs(options: DeviceOptionsJSONObject) {
    setDeviceCrop(DeviceOptions(options.serverHost, options.serverPort, options.data, fun(res: DeviceResult) {
        options.resolve.invoke(res);
    }));
}
