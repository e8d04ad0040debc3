// Stand-in for the back-end server that UVPipe talks to, which can't be had here.
// Start: java stubs/UVPipeServer.java PORT
// Listens on loopback. Each connection carries one request: a 6-digit decimal length, then that many
// characters of ISO-8859-1 text. The reply uses the same framing: "1" and the text received, or, for
// an empty request, "0" and a message.
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class UVPipeServer {

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("UVPipeServer listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    String request = read(in, Integer.parseInt(read(in, 6)));
                    String reply = request.isEmpty() ? "0Empty request" : "1" + request;
                    String framed = String.format("%06d", reply.length()) + reply;
                    socket.getOutputStream().write(framed.getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException | NumberFormatException ex) {
                    System.err.println("UVPipeServer: " + ex);
                }
            }
        }
    }

    private static String read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
