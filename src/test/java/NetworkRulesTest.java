/*
 * Starts one HTTP server on a free localhost port for the whole class, and each test sets the
 * status and body it will answer. The tests check how NetworkClient's fetch, post and addName
 * calls read replies: the text after the [ndge] marker up to [/ndge], or everything after the
 * start marker when there is no end marker. When the start marker is missing or the status is not
 * 200, the result is GameUi.labels[18].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** NetworkClient's reading of replies, against a server on localhost that answers what a test sets. */
public class NetworkRulesTest extends OnTheFirstMenu {

    private static HttpServer server;
    private static String url;
    /**
     * These are volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile String reply;
    private static volatile int status;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into url after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read to its end before the reply, whatever the call sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The body's UTF-8 byte count is sent, which can differ from its char count when the
            // text is not ASCII.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void answer(int code, String text) {
        status = code;
        reply = text;
    }

    @Test
    public void aReplyGivesTheTextBetweenTheMarkersOrAllAfterTheStartMarker() {
        answer(200, "<html>[ndge]one\ntwo[/ndge]</html>");
        assertEquals("one\ntwo", NetworkClient.fetchData(url));
        assertEquals("one\ntwo", NetworkClient.fetchComments(url));
        assertEquals("one\ntwo", NetworkClient.postComment(url, "a", "b"));
        answer(200, "[ndge]no end marker");
        // With no end marker, everything after the start marker is returned.
        assertEquals("no end marker", NetworkClient.fetchComments(url));
        // an empty text between the markers is a comment taken
        answer(200, "[ndge][/ndge]");
        // The same empty text makes postComment return null, while fetchData returns it as an
        // empty string.
        assertNull(NetworkClient.postComment(url, "a", "b"));
        assertEquals("", NetworkClient.fetchData(url));
    }

    @Test
    public void aReplyWithoutTheStartMarkerOrNotOkIsTheNetworkError() {
        answer(200, "one[/ndge]");
        assertEquals(GameUi.labels[18], NetworkClient.fetchData(url));
        assertEquals(GameUi.labels[18], NetworkClient.fetchComments(url));
        assertEquals(GameUi.labels[18], NetworkClient.postComment(url, "a", "b"));
        answer(500, "[ndge]one[/ndge]");
        assertEquals(GameUi.labels[18], NetworkClient.fetchData(url));
        assertEquals(GameUi.labels[18], NetworkClient.fetchComments(url));
        // addName is given no address, so it is expected to use GameUi.serverUrl; that field
        // points at this server and is restored in finally.
        String server = GameUi.serverUrl;
        GameUi.serverUrl = url;
        try {
            // The reply is still the 500 one, so addName fails; an empty 200 reply, with no marker
            // at all, then counts as success for addName, unlike the other calls.
            assertFalse(NetworkClient.addName("a"));
            answer(200, "");
            assertTrue(NetworkClient.addName("a"));
        } finally {
            GameUi.serverUrl = server;
        }
    }
}
