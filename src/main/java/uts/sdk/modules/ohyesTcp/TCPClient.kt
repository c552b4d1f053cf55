/*
 * Sends one UTF-8 request over a fresh TCP socket and reads the reply with a caller-supplied
 * reader. getDeviceInfo collects bytes until they parse as a JSON object. getDeviceImage collects
 * bytes until they begin with the JPEG start marker and end with the end marker. setDeviceCrop
 * ignores the reply. Each call catches exceptions and returns code -1 with whatever bytes arrived;
 * otherwise it returns code 0.
 */
package uts.sdk.modules.ohyesTcp

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

object TCPClient {
    private fun send(
        serverHost: String, serverPort: Int, data: String, reader: (inputStream: InputStream) -> Unit
    ) {
        // use closes the socket on exit, including when connect, write or the reader throws, so
        // each request gets its own connection.
        Socket().use { socket ->
            // 设置连接超时5秒
            socket.connect(InetSocketAddress(serverHost, serverPort), 5000)
            // 读取超时60秒
            socket.soTimeout = 60_000
            // 启用TCP保活
            socket.keepAlive = true
            // 设置SO_LINGER（超时10秒）
            socket.setSoLinger(true, 10)

            // The reader runs while both streams are still open, and closing them ends the
            // connection once it returns.
            socket.getOutputStream().use { outputStream ->
                socket.getInputStream().use { inputStream ->
                    // 发送数据
                    outputStream.write(data.toByteArray(Charsets.UTF_8))
                    outputStream.flush()
                    // 读取数据
                    reader(inputStream)
                }
            }
        }
    }

    fun getDeviceInfo(serverHost: String, serverPort: Int, data: String): TCPClientResult {
        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            send(serverHost, serverPort, data) { inputStream ->
                val buffer = ByteArray(1024)
                var bytesRead: Int

                // 读取直到收到完整的JSON对象
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead)
                    val charBuffer = String(byteArrayOutputStream.toByteArray(), Charsets.UTF_8)
                    // Decoding the whole buffer on every pass keeps multi-byte characters that are
                    // split across reads intact. The brace check skips the parse until the text
                    // could be a complete object.
                    if (!(charBuffer.startsWith("{") && charBuffer.endsWith("}"))) {
                        continue
                    }
                    // A parse failure means more data is needed. For example, {"a":{"b":1} starts
                    // with { and ends with }, but it fails to parse, so the loop keeps reading
                    // until the outer } arrives.
                    try {
                        JSONObject(charBuffer)
                        break
                    } catch (e: Exception) {
                    }
                }
            }
            return TCPClientResult(0, String(byteArrayOutputStream.toByteArray(), Charsets.UTF_8), "")
        } catch (e: Exception) {
            e.printStackTrace()
            return TCPClientResult(-1, String(byteArrayOutputStream.toByteArray(), Charsets.UTF_8), e.message ?: "未知错误")
        }
    }

    fun getDeviceImage(serverHost: String, serverPort: Int, data: String): TCPClientResult {
        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            send(serverHost, serverPort, data) { inputStream ->
                val buffer = ByteArray(1024)
                var isHasStartBuffer = false

                // 读取直到收到完整的JPEG图片
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead)
                    val currentBytes = byteArrayOutputStream.toByteArray()

                    // 检查是否找到了JPEG起始标记
                    if (!isHasStartBuffer && currentBytes.size >= 2 && 
                        (currentBytes[0].toInt() and 0xFF) == 0xFF &&
                        (currentBytes[1].toInt() and 0xFF) == 0xD8) {
                        isHasStartBuffer = true
                    }

                    // 检查是否找到了JPEG结束标记
                    if (isHasStartBuffer && currentBytes.size >= 2 &&
                        (currentBytes[currentBytes.size - 2].toInt() and 0xFF) == 0xFF &&
                        (currentBytes[currentBytes.size - 1].toInt() and 0xFF) == 0xD9) {
                        // Reading stops once the last two bytes of the whole buffer are FF D9
                        // after a start was seen. If the start marker never appears, reading goes
                        // on until end of stream or the 60-second read timeout.
                        break
                    }
                }
            }
            
            val base64String = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)

            return TCPClientResult(0, base64String, "")
        } catch (e: Exception) {
            e.printStackTrace()
            val base64String = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
            return TCPClientResult(-1, base64String, e.message ?: "未知错误")
        }
    }

    fun setDeviceCrop(serverHost: String, serverPort: Int, data: String): TCPClientResult {
        try {
            // The request is still written and flushed, but no reply is awaited.
            send(serverHost, serverPort, data) { _ ->
                // 不需要处理返回数据
            }
            return TCPClientResult(0, "", "")
        } catch (e: Exception) {
            e.printStackTrace()
            return TCPClientResult(-1, "", e.message ?: "未知错误")
        }
    }
}
