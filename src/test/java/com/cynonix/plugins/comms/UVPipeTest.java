/*
 * Tests the UVPipe plugin's comms action through RunningApp against loopback servers. One server
 * is stubs/UVPipeServer.java, run once for the whole class in its own JVM process. It echoes each
 * framed request. The others are in-process, one-connection servers that send fixed bytes. The
 * arguments are host, port, command, an argument array and an optional extra value. Replies are
 * checked as the success object or as the error object.
 */
package com.cynonix.plugins.comms;

import static org.junit.Assert.assertEquals;

import com.lanvaria.unibasemobile362312.RunningApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UVPipeTest {

    private static Process server;
    private static int serverPort;
    private RunningApp app;

    /** Starts the stand-in server as the README does. */
    @BeforeClass
    public static void startServer() throws Exception {
        serverPort = freePort();
        // Uses the launcher of the JVM that runs the tests, which can run a single .java source
        // file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/UVPipeServer.java", String.valueOf(serverPort)).start();
        // Blocks until the server prints its listening line, so its port accepts before any test
        // runs.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        // The server loops forever, so it must be killed.
        server.destroy();
    }

    @Before
    public void start() throws Exception {
        app = new RunningApp();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on leaving the try, so
        // nothing listens there afterwards. comms() on such a port gives Communication.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A server for one connection that sends raw bytes, then holds the connection until UVPipe closes it. */
    private static int serverSending(String raw) throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both are resources of the try, so the listener closes after its single connection.
            try (ServerSocket closing = listener; Socket socket = listener.accept()) {
                socket.getOutputStream().write(raw.getBytes(StandardCharsets.ISO_8859_1));
                // Keeps the connection open, with no end of stream, until UVPipe closes its side.
                while (socket.getInputStream().read() != -1) { }
            } catch (Exception ignored) {
            }
        }).start();
        return listener.getLocalPort();
    }

    /** The page's comms call to a port on loopback; returns the object that the page got. */
    private JSONObject comms(int port, String command, String rest) throws Exception {
        // Appends rest unquoted after the empty argument array, e.g. ",300" gives [...,[],300].
        String id = app.exec("UVPipe", "comms", "[\"127.0.0.1\"," + port + "," + JSONObject.quote(command) + ",[]" + rest + "]");
        String result = app.result(id);
        // Drops the status and callback id, so success and failure payloads both parse.
        return new JSONObject(result.substring(result.indexOf('{')));
    }

    @Test
    public void commandWithArgumentsGetsTheServersReply() {
        // The server echoes the request, which is the command and its arguments joined by spaces.
        String id = app.exec("UVPipe", "comms", "[\"127.0.0.1\"," + serverPort + ",\"LIST\",[\"CUSTOMERS\",\"10\"]]");

        assertEquals("S01 " + id + " {\"error\":false,\"response\":\"LIST CUSTOMERS 10\",\"request\":\"LIST CUSTOMERS 10\"}",
                app.result(id));
    }

    @Test
    public void repliesArriveWholeAndLoseTheirClosingNewLine() throws Exception {
        // "LINE\r\n" comes back as "LINE", with the closing CR LF removed.
        assertEquals("LINE", comms(serverPort, "LINE\r\n", "").getString("response"));

        // 2500 'x' characters; the server's reply is "1" plus these 2500, i.e. 2501 characters,
        // framed as "002501" and 2507 bytes in all.
        String longCommand = new String(new char[2500]).replace('\0', 'x');
        assertEquals(longCommand, comms(serverPort, longCommand, "").getString("response"));
    }

    @Test
    public void failuresGiveTheErrorObject() throws Exception {
        // An empty command makes the server answer "0Empty request", which becomes a Response
        // error carrying the server's text.
        assertEquals("{\"errorCode\":\"Response\",\"exception\":\"Empty request\",\"errorDesc\":\"Response\"}",
                comms(serverPort, "", "").toString());
        assertEquals("Communication", comms(freePort(), "LIST", "").getString("errorDesc"));
        // "abcdef" is not a six-digit length, so reading the reply fails as Communication.
        assertEquals("Communication", comms(serverSending("abcdef"), "LIST", "").getString("errorDesc"));
        // The server sends nothing and keeps the connection open; with the extra argument 300,
        // this gives Connection.
        assertEquals("Connection", comms(serverSending(""), "LIST", ",300").getString("errorDesc"));
    }
}
