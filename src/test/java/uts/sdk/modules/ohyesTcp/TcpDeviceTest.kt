/*
 * Checks the TCP device functions against a local device server, and the client's socket reading
 * against a raw ServerSocket. Every UTS call resolves through its resolve callback, which call
 * waits for. Successes have code 0 and an empty error; connection failures have code -1 and the
 * socket's message. The two-write test calls the client directly, to show that a JSON reply split
 * across writes is read whole.
 */
package uts.sdk.modules.ohyesTcp

import android.graphics.BitmapFactory
import android.util.Base64
import example.awaitJs
import example.deviceOptions
import example.startHost
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tcpdevice.DeviceServer

@RunWith(RobolectricTestRunner::class)
class TcpDeviceTest {
    init {
        // Registering a host Activity with UTS comes first. Its result is not needed.
        startHost()
    }

    private fun call(function: (DeviceOptionsJSONObject) -> Unit, port: Int, data: String): DeviceResult =
        awaitJs { function(deviceOptions(port, data, it)) }

    @Test
    fun infoCropAndImageFromTheDevice() {
        // Port 0 gives a free port. use stops the server after the test.
        DeviceServer(0).use { device ->
            val info = call(::getDeviceInfoByJs, device.port, """{"cmd":"info"}""")
            // Success reports an empty string as the error, not null.
            assertEquals(listOf(0, ""), listOf(info.code, info.error))
            // The info reply echoes the request it received under "request".
            assertEquals("""{"cmd":"info"}""", JSONObject(info.data!!).getString("request"))

            val crop = """{"cmd":"crop","x":10,"y":20,"w":64,"h":48}"""
            val cropped = call(::setDeviceCropByJs, device.port, crop)
            // A successful crop returns empty data.
            assertEquals(listOf(0, "", ""), listOf(cropped.code, cropped.data, cropped.error))
            // The next info reply holds the crop command exactly as it was sent.
            assertEquals(crop, JSONObject(call(::getDeviceInfoByJs, device.port, "{}").data!!).getString("crop"))

            val image = call(::getDeviceImageByJs, device.port, """{"cmd":"image"}""")
            assertEquals(0, image.code)
            // The image arrives as Base64 without line breaks.
            val jpeg = Base64.decode(image.data, Base64.NO_WRAP)
            // FF D8 starts and FF D9 ends a complete JPEG, so the whole image came through.
            assertEquals(listOf(0xFF, 0xD8, 0xFF, 0xD9), (jpeg.take(2) + jpeg.takeLast(2)).map { it.toInt() and 0xFF })
            assertEquals(32, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        }
    }

    @Test
    fun jsonArrivingInTwoWritesIsReadWhole() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread {
                // The fake device reads the request, sends the JSON in two parts 200 ms apart,
                // then blocks on read until the client closes.
                server.accept().use { socket ->
                    socket.getInputStream().read(ByteArray(64))
                    socket.getOutputStream().write("{\"state\":".toByteArray())
                    Thread.sleep(200)
                    socket.getOutputStream().write("\"ready\"}".toByteArray())
                    socket.getInputStream().read()
                }
            }
            // The client has to keep reading until the JSON is complete, not return what arrived
            // first.
            assertEquals(TCPClientResult(0, "{\"state\":\"ready\"}", ""), TCPClient.getDeviceInfo("127.0.0.1", server.localPort, "{}"))
        }
    }

    @Test
    fun eachCallAgainstAClosedPortResolvesWithTheSocketError() {
        // The server is closed as soon as its port is known, so connecting to that port is
        // refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        for (function in listOf(::getDeviceInfoByJs, ::getDeviceImageByJs, ::setDeviceCropByJs)) {
            val result = call(function, port, "{}")
            assertEquals(-1, result.code)
            // The error text is the socket exception's message, which names the refusal.
            assertTrue(result.error, result.error!!.contains("refused"))
        }
    }
}
