// Stand-in for the TCP device that the ohyesTcp module talks to: a small server on loopback.
// A request containing "crop" is kept as the current crop and gets no answer; one containing
// "image" gets a small JPEG encoded here; any other gets a JSON object naming the request and the
// current crop. Connections are served one after another, each closed after its answer.
package tcpdevice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class DeviceServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private volatile String crop = null;

    /** Listens on 127.0.0.1 at the given port (0 for any free one) and starts serving. */
    public DeviceServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "tcp-device");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                answer(readRequest(socket.getInputStream()), socket.getOutputStream());
            } catch (IOException e) {
                // A closed server ends the loop; a failed connection is dropped.
            }
        }
    }

    /** The client never shuts its output: the request is what has arrived once nothing more waits. */
    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        do {
            int read = in.read(buffer);
            if (read == -1) break;
            request.write(buffer, 0, read);
        } while (in.available() > 0);
        return request.toString(StandardCharsets.UTF_8);
    }

    private void answer(String request, OutputStream out) throws IOException {
        if (request.contains("crop")) {
            crop = request;
        } else if (request.contains("image")) {
            out.write(jpeg());
        } else {
            out.write(("{\"request\":" + quote(request) + ",\"crop\":" + (crop == null ? "null" : quote(crop)) + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    private static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, 32, 24);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
